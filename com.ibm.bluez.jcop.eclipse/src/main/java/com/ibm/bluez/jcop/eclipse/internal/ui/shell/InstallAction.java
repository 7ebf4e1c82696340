/*
 * Applets menu whose entries each install one applet on the card with a single shell install
 * command built from its package, applet and instance AIDs and its install data. Both the menu and
 * each entry require the card manager plugin; an entry run without it appends a warning and sends
 * nothing.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.shell;

import com.ibm.bluez.jcop.eclipse.internal.JCImages;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.jc.tools.CardManagerPlugin;
import com.ibm.jc.tools.JCShell;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

public class InstallAction extends AppletsMenuAction {

	
	private static class AppInstallAction extends Action{
		
		ShellView sv;
		private String pkgAid;
		private String appAid;
		private String instAid;
		private String instData;
		
		public AppInstallAction(ShellView sv, String pkgAid, String appAid, String instAid,String installData, String caption){
			this.sv=sv;
			this.pkgAid=pkgAid;
			this.appAid=appAid;
			this.instAid=instAid;
			this.instData=installData;
			setText(caption);
			setImageDescriptor(JCImages.getImageDescriptor("java_class.gif"));
		}
		
		public void run(){
			if(!(JCShell.getAppletPlugin() instanceof CardManagerPlugin)){
				sv.jcappend(JCPlugin.getString("ui.shell.actions.cmNotSelectedVerbose")+"\n",255,0,0);
				return;
			}
			// With instance I, data D, package P and applet A the command is install -i I -q
			// C9#(D) P A; empty install data gives C9#().
			sv.int_execute("install -i "+instAid+" -q C9#("+instData+") "+pkgAid+" "+appAid,true);
		}
		
	}
	
	public InstallAction(ShellView sv) {
		super(sv,JCPlugin.getString("ui.shell.actions.installAll"),JCPlugin.getString("ui.shell.actions.appInstall"),JCImages.getImageDescriptor("sv_install.gif"));
	}

	protected IAction getAction(ShellView sv,String pkgAid,String appAid,String instAid,String installData,String caption){
		return new AppInstallAction(sv, pkgAid, appAid, instAid,installData,caption);
	}
	
	protected String checkEnabled() {
		if(!(JCShell.getAppletPlugin() instanceof CardManagerPlugin))
			return JCPlugin.getString("ui.shell.actions.cmNotSelected");
		else return null;
	}	

}

/*
 * Applets menu whose entries each delete one applet instance with the shell command delete
 * <instance AID>, using the applet's name as the entry text. Both the menu and every entry require
 * the card manager plugin: checkEnabled disables the menu otherwise, and each entry checks again
 * when run, since the plugin can change after the menu was built, appending a warning instead of
 * deleting.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.shell;

import com.ibm.bluez.jcop.eclipse.internal.JCImages;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.jc.tools.CardManagerPlugin;
import com.ibm.jc.tools.JCShell;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

public class DeleteAppletsAction extends AppletsMenuAction {

	private static class AppDeleteAction extends Action{
		
		ShellView sv;
		private String instAid;

		public AppDeleteAction(ShellView sv,String instAid,String name){
			this.sv=sv;
			this.instAid=instAid;
			setText(name);
			setImageDescriptor(JCImages.getImageDescriptor("java_class.gif"));
		}
		
		public void run(){
			if(!(JCShell.getAppletPlugin() instanceof CardManagerPlugin)){
				sv.jcappend(JCPlugin.getString("ui.shell.actions.cmNotSelectedVerbose")+"\n",255,0,0);
				return;
			}
			sv.int_execute("delete "+instAid,true);
		}
		
	}
	
	public DeleteAppletsAction(ShellView sv) {
		super(sv,JCPlugin.getString("ui.shell.actions.deleteAll"),JCPlugin.getString("ui.shell.actions.appDelete"),JCImages.getImageDescriptor("sv_delete_app.gif"));
	}

	protected IAction getAction(ShellView sv,String pkgAid,String appAid,String instAid,String installData,String caption){
		// Only the instance AID and caption are used.
		return new AppDeleteAction(sv, instAid,caption);
	}
	
	protected String checkEnabled() {
		if(!(JCShell.getAppletPlugin() instanceof CardManagerPlugin))
			return JCPlugin.getString("ui.shell.actions.cmNotSelected");
		else return null;
	}
	
}

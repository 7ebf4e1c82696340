/*
 * Packages menu, built by PackagesMenuAction, whose entries each delete one package with the shell
 * command delete <package AID>. The menu and each entry require the card manager plugin; an entry
 * run without it appends a warning and sends nothing.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.shell;

import com.ibm.bluez.jcop.eclipse.internal.JCImages;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.jc.tools.CardManagerPlugin;
import com.ibm.jc.tools.JCShell;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

public class DeletePkgsAction extends PackagesMenuAction {
	
	private static class PkgDeleteAction extends Action{
		private String pkgAid;
		private ShellView sv;
		
		public PkgDeleteAction(ShellView sv,String pkgAid,String caption){
			super(caption);
			this.pkgAid=pkgAid;
			this.sv=sv;
			setImageDescriptor(JCImages.getImageDescriptor("java_pkg.gif"));
		}

		public void run() {
			if(!(JCShell.getAppletPlugin() instanceof CardManagerPlugin)){
				sv.jcappend(JCPlugin.getString("ui.shell.actions.cmNotSelectedVerbose")+"\n",255,0,0);
				return;
			}
			sv.int_execute("delete "+pkgAid,true);
		}
	}


	public DeletePkgsAction(ShellView sv) {
		super(sv,JCPlugin.getString("ui.shell.actions.pkgDelete"),JCImages.getImageDescriptor("sv_delete_pkg.gif"));
	}

	/**
	 * The CAP file argument is ignored; only the AID and caption are kept.
	 */
	protected IAction getAction(ShellView sv,String aid, String capFile,String caption) {
		return new PkgDeleteAction(sv,aid,caption);
	}
	
	/**
	 * The delete-all collection is a ReverseCollectionAction, not the plain CollectionAction the
	 * applets menus use.
	 */
	protected ICollectionAction getNewCA(){
		return new ReverseCollectionAction(JCPlugin.getString("ui.shell.actions.deleteAll"));
	}
	
	protected String checkEnabled() {
		if(!(JCShell.getAppletPlugin() instanceof CardManagerPlugin))
			return JCPlugin.getString("ui.shell.actions.cmNotSelected");
		else return null;
	}
}

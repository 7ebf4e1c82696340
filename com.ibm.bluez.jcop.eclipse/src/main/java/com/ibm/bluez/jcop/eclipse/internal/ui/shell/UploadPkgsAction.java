/*
 * Toolbar menu action whose entries upload CAP files by queuing an upload command in the shell
 * view, offered only while the shell's applet plugin is a CardManagerPlugin.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.shell;

import com.ibm.bluez.jcop.eclipse.internal.JCImages;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.jc.tools.CardManagerPlugin;
import com.ibm.jc.tools.JCShell;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

public class UploadPkgsAction extends PackagesMenuAction {

	public UploadPkgsAction(ShellView shellView) {
		super(shellView, JCPlugin.getString("ui.shell.actions.pkgUpload"), JCImages.getImageDescriptor("sv_upload.gif"));
	}
	
	/**
	 * Each listed package becomes a CapUploadAction for its CAP file.
	 */
	protected IAction getAction(ShellView sv, String aid, String capFile, String caption) {
		return new CapUploadAction(sv, capFile, caption);
	}
	
	protected ICollectionAction getNewCA() {
		return new CollectionAction(JCPlugin.getString("ui.shell.actions.uploadAll"));
	}

	/**
	 * Returns null when the active applet plugin is a CardManagerPlugin, and a localized message
	 * otherwise.
	 */
	protected String checkEnabled() {
		if (JCShell.getAppletPlugin() instanceof CardManagerPlugin) {
            return null;
        }
        return JCPlugin.getString("ui.shell.actions.cmNotSelected");
	}
	
	private static class CapUploadAction extends Action {
		
		private String capFile;
		private ShellView sv;
		
		public CapUploadAction(ShellView sv, String capFile, String caption) {
			super(caption);
			this.capFile = capFile;
			this.sv = sv;
			setImageDescriptor(JCImages.getImageDescriptor("java_pkg.gif"));
		}
		
		public void run() {
			// The plugin is checked again at run time, since it can change after the menu was
			// built.
			if (JCShell.getAppletPlugin() instanceof CardManagerPlugin) {
                // The path is wrapped in double quotes so a path with spaces stays one argument,
                // and ${UPLOAD_BLOCK_SIZE} is passed on as literal text; the command is recorded
                // in the history.
                sv.int_execute("upload -b ${UPLOAD_BLOCK_SIZE} -c \"" + capFile + "\"", true);
            } else {
                // Otherwise a red explanation is written to the output area and nothing is queued.
                sv.jcappend(JCPlugin.getString("ui.shell.actions.cmNotSelectedVerbose") + "\n", 255, 0, 0);
            }
        }
	}
}

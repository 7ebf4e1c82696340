/*
 * Toolbar action that empties the shell view by calling its _clear method; it sends nothing to the
 * card and does not look at which applet plugin is selected.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.shell;

import com.ibm.bluez.jcop.eclipse.internal.JCImages;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;

import org.eclipse.jface.action.Action;

public class ClearAction extends Action {

	private ShellView sv;

	public ClearAction(ShellView sv) {
		this.sv=sv;
		setToolTipText(JCPlugin.getString("ui.shell.actions.clear"));
		setImageDescriptor(JCImages.getImageDescriptor("sv_clear.gif"));
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.IAction#run()
	 */
	public void run() {
		sv._clear();
	}

}

/*
 * Toolbar action that sends a fixed five-command sequence to the shell view in order: select the
 * card with ${CM_OPTS}, set and print the current keys, then run init-update and ext-auth with
 * their option variables.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.shell;

import com.ibm.bluez.jcop.eclipse.internal.JCImages;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;

import org.eclipse.jface.action.Action;

public class AuthenticateAction extends Action {

	private ShellView sv;

	public AuthenticateAction(ShellView sv) {
		this.sv=sv;
		setToolTipText(JCPlugin.getString("ui.shell.actions.authenticate"));
		setImageDescriptor(JCImages.getImageDescriptor("sv_auth.gif"));
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.IAction#run()
	 */
	public void run() {
		sv.int_execute("/card ${CM_OPTS}",false);
		sv.int_execute("set-key ${CURRKEYS}",false);
		sv.int_execute("print-key",false);
		sv.int_execute("init-update ${CURR_IUSET}",false);
		sv.int_execute("ext-auth ${EA_OPTS}",false);
	}

}

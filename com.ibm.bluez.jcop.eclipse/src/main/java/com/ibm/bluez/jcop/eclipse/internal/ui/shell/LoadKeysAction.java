/*
 * Toolbar action that loads the current key set with set-key ${CURRKEYS} and prints it with
 * print-key, the same two steps authentication uses but without the card selection and the
 * init-update and ext-auth steps; without the card manager plugin it appends a warning instead.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.shell;

import com.ibm.bluez.jcop.eclipse.internal.JCImages;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.jc.tools.CardManagerPlugin;
import com.ibm.jc.tools.JCShell;

import org.eclipse.jface.action.Action;

public class LoadKeysAction extends Action {

	private ShellView sv;

	public LoadKeysAction(ShellView sv) {
		this.sv=sv;
		setToolTipText(JCPlugin.getString("ui.shell.actions.loadKeys"));
		setImageDescriptor(JCImages.getImageDescriptor("sv_loadkeys.gif"));
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.IAction#run()
	 */
	public void run() {
		if(!(JCShell.getAppletPlugin() instanceof CardManagerPlugin)){
			sv.jcappend(JCPlugin.getString("ui.shell.actions.cmNotSelectedVerbose")+"\n",255,0,0);
			return;
		}
		sv.int_execute("set-key ${CURRKEYS}",false);
		sv.int_execute("print-key",false);
	}

}

/*
 * Toolbar action that asks the shell view to run card-info. It first checks that the shell's
 * current applet plugin is the card manager; if not, it appends the verbose not-selected message
 * to the view and sends nothing.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.shell;

import com.ibm.bluez.jcop.eclipse.internal.JCImages;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.jc.tools.CardManagerPlugin;
import com.ibm.jc.tools.JCShell;

import org.eclipse.jface.action.Action;

public class CardInfoAction extends Action {

	private ShellView sv;

	public CardInfoAction(ShellView sv) {
		this.sv=sv;
		setToolTipText(JCPlugin.getString("ui.shell.actions.cardInfo"));
		setImageDescriptor(JCImages.getImageDescriptor("info.gif"));
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.IAction#run()
	 */
	public void run() {
		if(!(JCShell.getAppletPlugin() instanceof CardManagerPlugin)){
			sv.jcappend(JCPlugin.getString("ui.shell.actions.cmNotSelectedVerbose")+"\n",255,0,0);
			return;
		}
		sv.int_execute("card-info",false);
	}

}

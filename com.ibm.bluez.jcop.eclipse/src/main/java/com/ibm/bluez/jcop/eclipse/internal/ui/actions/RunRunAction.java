package com.ibm.bluez.jcop.eclipse.internal.ui.actions;

import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.actions.OpenLaunchDialogAction;
import org.eclipse.jface.action.Action;

/**
 * A simple menu item to open the run launch dialog.
 */
public class RunRunAction extends Action {
  public RunRunAction() {
    super();
  }
  public void run() {
    new OpenLaunchDialogAction(IDebugUIConstants.ID_RUN_LAUNCH_GROUP).run();
  }
}

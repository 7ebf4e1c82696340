package com.ibm.bluez.jcop.eclipse.internal.ui.actions;

import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.actions.OpenLaunchDialogAction;
import org.eclipse.jface.action.Action;

/**
 * A simple menu item to open the debug launch dialog.
 */
public class RunDebugAction extends Action {
  public RunDebugAction() {
    super();
  }
  public void run() {
    new OpenLaunchDialogAction(IDebugUIConstants.ID_DEBUG_LAUNCH_GROUP).run();
  }
}

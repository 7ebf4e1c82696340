package com.ibm.bluez.jcop.eclipse.internal.ui.actions;

import org.eclipse.jface.action.Action;

/**
 * Used to create an "Action" to use as a stub.  It allows to you
 * put something on the screen, just to represent that an Action will
 * fit in that slot.  .
 */
public class DisabledAction extends Action {

  /**
   * Simply sets the caption on the new 
   * <code>DisabledAction</code>.
   * <p>This <code>DisabledAction</code> will not be enabled.
   * @param	caption	The string for this <code>DisabledAction</code>'s caption.
   */
  public DisabledAction(String caption) {
    // Stub actions show a caption but stay disabled so they can never be run.
    super(caption);
    setEnabled(false);
  }
}

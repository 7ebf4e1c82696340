package com.ibm.bluez.jcop.eclipse;

/**
 * Interface for updating status from within controls
 */
public interface IParentDialog {
	/**
	 * Controls call this to pass their current status to the enclosing dialog.
	 */
	abstract void updateStatus(IStatusProvider status);
}

package com.ibm.bluez.jcop.eclipse;

import org.eclipse.core.runtime.IStatus;

/**
 * Interface for communicating an IStatus instance
 */
public interface IStatusProvider {
	/**
	 * Returns the status the provider currently reports.
	 */
	abstract IStatus getStatus();
}

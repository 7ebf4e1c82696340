package com.ibm.bluez.jcop.eclipse.internal;

import org.eclipse.core.resources.ISaveContext;
import org.eclipse.core.runtime.CoreException;

/**
 * A participant in the workspace save lifecycle that only implements
 * the <code>saving</code> method.
 */
public interface IMiniSaveParticipant {

  /**
   * Notifies this save participant that the workspace is about to be saved.
   * 
   * @param context an object describing the current save operation
   * @exception CoreException if this method wants the save operation to fail
   * @see ISaveContext
   */
  void saving(ISaveContext context) throws CoreException;

}

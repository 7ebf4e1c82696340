package com.ibm.bluez.jcop.eclipse.demopack;

import org.eclipse.core.runtime.IStatus;

/**
 * We can put a status object in this one.
 */
public class DemoException extends Exception
{
  /**
   * Carries an Eclipse status so callers can show it, for example through openError.
   */
  IStatus status;

  public DemoException(String message, IStatus status)
  {
    super(message);
    this.status = status;
  }

  public IStatus getStatus()
  { return status; }
}

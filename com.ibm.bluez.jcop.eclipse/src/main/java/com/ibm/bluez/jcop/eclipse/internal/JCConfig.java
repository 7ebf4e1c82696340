package com.ibm.bluez.jcop.eclipse.internal;

/**
 * These are global constants. You will find the most important configuration switches here.
 */
public interface JCConfig {
  /**
   * Switch for debug output.
   */
  public static final boolean DEBUG = false;
  
  /**
   * Switch for the license check.
   */
  public static final boolean LC_CHECK = true;
  
  /**
   * Switch for the time limitation.
   */
  public static final boolean TIME_LIMITED = false;
}

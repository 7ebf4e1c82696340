package com.ibm.bluez.jcop.eclipse.perftest.internal.framework;

/**
 * To interface client with server.
 */
public interface PerfTestServer {

  /**
   * Writes a diagnostic message; higher levels appear to be more detailed.
   */
  public abstract void TRACE(int level, String s);

}

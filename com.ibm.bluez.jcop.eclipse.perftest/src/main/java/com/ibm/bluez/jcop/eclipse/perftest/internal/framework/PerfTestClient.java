/*
 * Contract for a performance-test client: it supplies an application identifier, test names, the
 * test count and parameter sets, and builds or completes command APDUs.
 */
package com.ibm.bluez.jcop.eclipse.perftest.internal.framework;

public interface PerfTestClient {

  public abstract byte[] getAid();

  public abstract void initialize(PerfTestServer server);

  public abstract boolean execute(int test, byte[] apdu, boolean getResult, int[] input);

  public abstract String getTestName(int t);

  public abstract int[] paramSet(int test);

  public abstract int testCount();
  
}

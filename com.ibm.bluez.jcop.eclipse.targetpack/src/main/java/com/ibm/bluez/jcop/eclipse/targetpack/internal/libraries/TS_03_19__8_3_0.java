/*
 * Ties the LIB_ID constant to sim.jar, the fixed jar name this CardLibrary subclass gives back
 * from its getLib override.
 */
package com.ibm.bluez.jcop.eclipse.targetpack.internal.libraries;

import com.ibm.bluez.jcop.eclipse.targetpack.internal.CardLibrary;

public class TS_03_19__8_3_0 extends CardLibrary {
  public static final String LIB_ID= "com.ibm.bluez.jcop.eclipse.targetpack.libraries.ts-03.19_8.3.0"; //$NON-NLS-1$

  @Override
  protected String getLib() {
    return "sim.jar"; //$NON-NLS-1$
  }
}

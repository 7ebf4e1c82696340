/*
 * Ties the LIB_ID constant to fips140v1.jar, the fixed jar name this CardLibrary subclass gives
 * back from its getLib override.
 */
package com.ibm.bluez.jcop.eclipse.targetpack.internal.libraries;

import com.ibm.bluez.jcop.eclipse.targetpack.internal.CardLibrary;

public class FIPS_140_2__1 extends CardLibrary {
  public static final String LIB_ID= "com.ibm.bluez.jcop.eclipse.targetpack.libraries.fips140-2_1"; //$NON-NLS-1$

  @Override
  protected String getLib() {
    return "fips140v1.jar"; //$NON-NLS-1$

  }
}

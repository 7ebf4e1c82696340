/*
 * Ties the LIB_ID constant to gp211.jar, the fixed jar name this CardLibrary subclass gives back
 * from its getLib override.
 */
package com.ibm.bluez.jcop.eclipse.targetpack.internal.libraries;

import com.ibm.bluez.jcop.eclipse.targetpack.internal.CardLibrary;

public class GlobalPlatform__2_1_1 extends CardLibrary {
  public static final String LIB_ID= "com.ibm.bluez.jcop.eclipse.targetpack.libraries.globalplatform_2.1.1"; //$NON-NLS-1$

  @Override
  protected String getLib() {
    return "gp211.jar"; //$NON-NLS-1$
    
  }
}

/*
 * Ties the LIB_ID constant to op201.jar, the fixed jar name this CardLibrary subclass gives back
 * from its getLib override.
 */
package com.ibm.bluez.jcop.eclipse.targetpack.internal.libraries;

import com.ibm.bluez.jcop.eclipse.targetpack.internal.CardLibrary;

public class OpenPlatform__2_0_1_bis extends CardLibrary {
  public static final String LIB_ID= "com.ibm.bluez.jcop.eclipse.targetpack.libraries.openplatform_2.0.1bis"; //$NON-NLS-1$

  @Override
  protected String getLib() {
    return "op201.jar"; //$NON-NLS-1$
    
  }
}

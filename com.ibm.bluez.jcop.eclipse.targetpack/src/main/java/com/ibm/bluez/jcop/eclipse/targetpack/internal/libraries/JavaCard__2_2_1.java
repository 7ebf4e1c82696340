/*
 * Ties the LIB_ID constant to jc221.jar, the fixed jar name this CardLibrary subclass gives back
 * from its getLib override.
 */
package com.ibm.bluez.jcop.eclipse.targetpack.internal.libraries;

import com.ibm.bluez.jcop.eclipse.targetpack.internal.CardLibrary;

public class JavaCard__2_2_1 extends CardLibrary {
  public static final String LIB_ID= "com.ibm.bluez.jcop.eclipse.targetpack.libraries.javacard_2.2.1"; //$NON-NLS-1$

  @Override
  protected String getLib() {
    return "jc221.jar"; //$NON-NLS-1$
    
  }
}

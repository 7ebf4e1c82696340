/*
 * Pairs the public identifier LIB_ID with the jar file jz20-mifare.jar, which this CardLibrary
 * subclass returns from getLib.
 */
package com.ibm.bluez.jcop.eclipse.targetpack.internal.libraries;

import com.ibm.bluez.jcop.eclipse.targetpack.internal.CardLibrary;

public class JetZ__20 extends CardLibrary {
  public static final String LIB_ID= "com.ibm.bluez.jcop.eclipse.targetpack.libraries.jz_20"; //$NON-NLS-1$

  @Override
  protected String getLib() {
    return "jz20-mifare.jar"; //$NON-NLS-1$
    
  }
}

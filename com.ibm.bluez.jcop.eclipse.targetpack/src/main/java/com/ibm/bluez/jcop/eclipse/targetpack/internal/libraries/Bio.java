/*
 * Pairs the public identifier LIB_ID with the jar file bio.jar, which this CardLibrary subclass
 * returns from getLib.
 */
package com.ibm.bluez.jcop.eclipse.targetpack.internal.libraries;

import com.ibm.bluez.jcop.eclipse.targetpack.internal.CardLibrary;

public class Bio extends CardLibrary {
  public static final String LIB_ID= "com.ibm.bluez.jcop.eclipse.targetpack.libraries.bio"; //$NON-NLS-1$

  @Override
  protected String getLib() {
    return "bio.jar"; //$NON-NLS-1$
    
  }
}

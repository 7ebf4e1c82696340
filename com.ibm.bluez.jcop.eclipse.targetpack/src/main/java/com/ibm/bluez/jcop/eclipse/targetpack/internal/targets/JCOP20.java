/*
 * Defines the JCOP target with token "JCOP20" on AbstractJCOP, which declares the javacard_2.1.1
 * and openplatform_2.0.1bis libraries as compatible and a fixed machine type.
 */
package com.ibm.bluez.jcop.eclipse.targetpack.internal.targets;

/**
 * JCOP20
 */
public class JCOP20 extends AbstractJCOP {

  protected String getJCOPToken() {
    return "JCOP20";
  }
  protected String[] getCompatibleLibs() {
    return new String[] {
        "com.ibm.bluez.jcop.eclipse.targetpack.libraries.javacard_2.1.1",
        "com.ibm.bluez.jcop.eclipse.targetpack.libraries.openplatform_2.0.1bis"
    };
  }
	public String getMachineType() {
		return "WeRf";
	}
}

/*
 * Defines the JCOP target with token "JCOP30" on AbstractJCOP, which adds the jz_30 library to the
 * javacard_2.1.1 and openplatform_2.0.1bis compatible set.
 */
package com.ibm.bluez.jcop.eclipse.targetpack.internal.targets;

/**
 * JCOP30
 */
public class JCOP30 extends AbstractJCOP {

  protected String getJCOPToken() {
    return "JCOP30";
  }
  protected String[] getCompatibleLibs() {
    return new String[] {
        "com.ibm.bluez.jcop.eclipse.targetpack.libraries.javacard_2.1.1",
        "com.ibm.bluez.jcop.eclipse.targetpack.libraries.openplatform_2.0.1bis",
				"com.ibm.bluez.jcop.eclipse.targetpack.libraries.jz_30"
    };
  }
	public String getMachineType() {
		return "WeRf";
	}}

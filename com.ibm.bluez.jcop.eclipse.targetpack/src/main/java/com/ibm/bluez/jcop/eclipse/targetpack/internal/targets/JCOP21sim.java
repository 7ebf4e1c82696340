/*
 * Defines a SIM-simulation target with token "JCOP21sim" that inherits the SIM tab from
 * AbstractJCOPsim and lists javacard, openplatform and ts-03.19_8.3.0 libraries as compatible.
 */
package com.ibm.bluez.jcop.eclipse.targetpack.internal.targets;

/**
 * JCOP21sim
 */
public class JCOP21sim extends AbstractJCOPsim {

  protected String getJCOPToken() {
    return "JCOP21sim";
  }
  protected String[] getCompatibleLibs() {
    return new String[] {
        "com.ibm.bluez.jcop.eclipse.targetpack.libraries.javacard_2.1.1",
        "com.ibm.bluez.jcop.eclipse.targetpack.libraries.openplatform_2.0.1bis",
				"com.ibm.bluez.jcop.eclipse.targetpack.libraries.ts-03.19_8.3.0"
    };
  }
	public String getMachineType() {
		return "WeRf";
	}
}

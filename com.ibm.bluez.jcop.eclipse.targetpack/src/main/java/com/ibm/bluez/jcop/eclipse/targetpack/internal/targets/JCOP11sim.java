/*
 * Defines a SIM-simulation target with token "JCOP11sim"; through AbstractJCOPsim it gains the SIM
 * tab, and it adds the ts-03.19_8.3.0 library to the javacard and openplatform ones.
 */
package com.ibm.bluez.jcop.eclipse.targetpack.internal.targets;

/**
 * JCOP11sim
 */
public class JCOP11sim extends AbstractJCOPsim {

  protected String[] getCompatibleLibs() {
    return new String[] {
        "com.ibm.bluez.jcop.eclipse.targetpack.libraries.javacard_2.1.1",
        "com.ibm.bluez.jcop.eclipse.targetpack.libraries.openplatform_2.0.1bis",
				"com.ibm.bluez.jcop.eclipse.targetpack.libraries.ts-03.19_8.3.0"
    };
  }


  protected String getJCOPToken() {
    return "JCOP11sim";
  }
  public String getMachineType() {
  	return "WeRf";
  }
}

/*
 * Defines the JCOP target with token "JCOP21id" on AbstractJCOP; besides the javacard and
 * openplatform libraries, it lists the bio and fips140-2_1 libraries as compatible.
 */
package com.ibm.bluez.jcop.eclipse.targetpack.internal.targets;

/**
 * JCOP21id
 */
public class JCOP21id extends AbstractJCOP {

  protected String getJCOPToken() {
    return "JCOP21id";
  }
  protected String[] getCompatibleLibs() {
    return new String[] {
        "com.ibm.bluez.jcop.eclipse.targetpack.libraries.javacard_2.1.1",
        "com.ibm.bluez.jcop.eclipse.targetpack.libraries.openplatform_2.0.1bis",
				"com.ibm.bluez.jcop.eclipse.targetpack.libraries.bio",
				"com.ibm.bluez.jcop.eclipse.targetpack.libraries.fips140-2_1"
    };
  }
	public String getMachineType() {
		return "WeRf";
	}
}

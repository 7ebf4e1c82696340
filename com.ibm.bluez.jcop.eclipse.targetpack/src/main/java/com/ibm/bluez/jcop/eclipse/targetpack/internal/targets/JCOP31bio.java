/*
 * Defines the JCOP target with token "JCOP31bio" on AbstractJCOP, which lists the javacard,
 * openplatform, bio and jz_30 libraries as compatible and reports a fixed machine type.
 */
package com.ibm.bluez.jcop.eclipse.targetpack.internal.targets;

/**
 * JCOP31bio
 */
public class JCOP31bio extends AbstractJCOP {

  protected String getJCOPToken() {
    return "JCOP31bio";
  }
  protected String[] getCompatibleLibs() {
    return new String[] {
        "com.ibm.bluez.jcop.eclipse.targetpack.libraries.javacard_2.1.1",
        "com.ibm.bluez.jcop.eclipse.targetpack.libraries.openplatform_2.0.1bis",
				"com.ibm.bluez.jcop.eclipse.targetpack.libraries.bio",
				"com.ibm.bluez.jcop.eclipse.targetpack.libraries.jz_30"
    };
  }
	public String getMachineType() {
		return "WeRf";
	}
}

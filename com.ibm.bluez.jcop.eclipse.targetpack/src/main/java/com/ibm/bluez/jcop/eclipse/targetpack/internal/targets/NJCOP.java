/*
 * Defines the target with token "nJCOP", built on AbstractNJCOP rather than AbstractJCOP, which
 * lists five compatible libraries, among them both javacard versions, openplatform,
 * globalplatform_2.1.1 and jz_20.
 */
package com.ibm.bluez.jcop.eclipse.targetpack.internal.targets;

/**
 * NJCOP
 */
public class NJCOP extends AbstractNJCOP {

  protected String getJCOPToken() {
    return "nJCOP";
  }
  protected String[] getCompatibleLibs() {
    return new String[] {
        "com.ibm.bluez.jcop.eclipse.targetpack.libraries.javacard_2.1.1",
				"com.ibm.bluez.jcop.eclipse.targetpack.libraries.javacard_2.2.1",
        "com.ibm.bluez.jcop.eclipse.targetpack.libraries.openplatform_2.0.1bis",
				"com.ibm.bluez.jcop.eclipse.targetpack.libraries.globalplatform_2.1.1",
				"com.ibm.bluez.jcop.eclipse.targetpack.libraries.jz_20"
    };
  }
	public String getMachineType() {
		return "WeRf";
	}
}

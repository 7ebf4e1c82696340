/*
 * Defines the JCOP target with token "JCOP10", built on AbstractJCOP, which lists the
 * javacard_2.1.1 and openplatform_2.0.1bis libraries as compatible and reports a fixed machine
 * type.
 */
package com.ibm.bluez.jcop.eclipse.targetpack.internal.targets;

/**
 * JCOP10
 */
public class JCOP10 extends AbstractJCOP {

  protected String[] getCompatibleLibs() {
    return new String[] {
        "com.ibm.bluez.jcop.eclipse.targetpack.libraries.javacard_2.1.1",
        "com.ibm.bluez.jcop.eclipse.targetpack.libraries.openplatform_2.0.1bis"
    };
  }

  protected String getJCOPToken() {
    return "JCOP10";
  }

	public String getMachineType() {
		return "WeRf";
	}

}

// Stand-in for com.ibm.jc.tools.pkcs15 of the card-tools library (not available): the host tool that
// personalises the PKCS#15 applet of SignLite (the SignLite module's src/card/java) through its applet: it sets the
// token's user PIN (80 24 01 81, only accepted before personalisation) and verifies it (00 20 00 81).
package com.ibm.jc.tools;

import com.ibm.jc.JCApplet;
import com.ibm.jc.JCUtil;

import java.nio.charset.StandardCharsets;

public class pkcs15 {
	private final JCApplet applet;

	public pkcs15(JCApplet applet) {
		this.applet = applet;
	}

	/** Selects the applet, sets pin (ASCII digits, checked by the applet) as its PIN and verifies it. */
	public void demoInitialize(String pin) {
		byte[] p = pin.getBytes(StandardCharsets.US_ASCII);
		applet.select();
		JCUtil.check9000(applet.send(0x80, 0x24, 0x01, 0x81, p, 0));
		JCUtil.check9000(applet.send(0x00, 0x20, 0x00, 0x81, p, 0));
	}
}

// Stand-in for com.ibm.jc.JCUtil of the card-tools library (not available).
package com.ibm.jc;

public class JCUtil {

	/** Throws a JCException carrying the status word unless the response ends with 90 00. */
	public static void check9000(byte[] resp) {
		int sw = sw(resp);
		if (sw != 0x9000) throw new JCException("Unexpected status word", sw);
	}

	static int sw(byte[] r) {
		if (r == null || r.length < 2) throw new JCException("No status word in response");
		return ((r[r.length - 2] & 0xff) << 8) | (r[r.length - 1] & 0xff);
	}
}

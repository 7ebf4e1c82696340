// Stand-in for com.ibm.jc.JCard of the card-tools library (not available): the card in a
// terminal; creating it powers the card up and keeps the ATR.
package com.ibm.jc;

import com.ibm.util.Hex;

public class JCard {
	final JCTerminal term;
	private final ATR atr;

	/** The second and third arguments (always null and 0 here) are not used. */
	public JCard(JCTerminal term, Object unused, int unused2) {
		this.term = term;
		atr = new ATR(term.powerUp());
	}

	public ATR getATR() {
		return atr;
	}

	public static class ATR {
		private final byte[] bytes;

		ATR(byte[] bytes) {
			this.bytes = bytes;
		}

		public byte[] getBytes() {
			return bytes.clone();
		}

		public String toString() {
			return Hex.toString(bytes);
		}
	}
}

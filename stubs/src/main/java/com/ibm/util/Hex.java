// Stand-in for com.ibm.util.Hex of the card-tools library (not available): hex text <-> bytes.
package com.ibm.util;

public class Hex {

	/** Hex digits to bytes; blanks, ':' and a leading "0x" are skipped. */
	public static byte[] toByteArray(String s) {
		s = s.replaceAll("0[xX]|[\\s:]", "");
		if (s.length() % 2 != 0) throw new NumberFormatException("odd number of hex digits: " + s);
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	public static String toString(byte[] b) {
		return toString(b, 0, b.length);
	}

	/** Upper case, no separators. */
	public static String toString(byte[] b, int off, int len) {
		StringBuilder sb = new StringBuilder(2 * len);
		for (int i = off; i < off + len; i++) sb.append(Character.forDigit((b[i] >> 4) & 15, 16)).append(Character.forDigit(b[i] & 15, 16));
		return sb.toString().toUpperCase();
	}
}

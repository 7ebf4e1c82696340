// Stand-in for com.ibm.jc.JCInfo of the card-tools library (not available): names of well-known
// package AIDs, hex formatting and an ATR breakdown (ISO/IEC 7816-3).
package com.ibm.jc;

import com.ibm.util.Hex;

import java.util.Properties;

public class JCInfo {
	public static final JCInfo INFO = new JCInfo();

	private final Properties names = new Properties();

	private JCInfo() {
		String[] p = { "A0000000620001", "java.lang", "A0000000620002", "java.io", "A0000000620003", "java.rmi",
				"A0000000620101", "javacard.framework", "A0000000620102", "javacard.security",
				"A0000000620103", "javacard.framework.service", "A0000000620201", "javacardx.crypto",
				"A0000000030000", "visa.openplatform", "A00000015100", "org.globalplatform" };
		for (int i = 0; i < p.length; i += 2) names.setProperty("package.aid." + p[i], p[i + 1]);
	}

	/** e.g. "package.aid.A0000000620101" -> "javacard.framework"; null if unknown. */
	public String findString(String key) {
		return names.getProperty(key);
	}

	public static String toHex(byte[] b, int off, int len) {
		return Hex.toString(b, off, len);
	}

	public static String dataToString(byte[] b) {
		return dataToString(b, 0, b.length);
	}

	/** Hex bytes separated by blanks, e.g. "A0 00 00 00 62". */
	public static String dataToString(byte[] b, int off, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = off; i < off + len; i++) sb.append(i > off ? " " : "").append(Hex.toString(b, i, 1));
		return sb.toString();
	}

	/** TS, T0, the interface bytes with the protocols they announce, and the historical bytes. */
	public static String detailedATR(JCard.ATR atr) {
		byte[] b = atr.getBytes();
		StringBuilder sb = new StringBuilder("ATR: ").append(dataToString(b));
		if (b.length < 2) return sb.toString();
		sb.append("\n  TS = ").append(Hex.toString(b, 0, 1)).append((b[0] & 0xff) == 0x3B ? " (direct convention)" : " (inverse convention)");
		int i = 2, n = 1, y = b[1] & 0xf0, k = b[1] & 0x0f;
		sb.append("\n  T0 = ").append(Hex.toString(b, 1, 1)).append(" (").append(k).append(" historical bytes)");
		while (y != 0 && i < b.length) {
			int td = 0;
			for (int j = 0; j < 4 && i < b.length; j++)
				if ((y & (0x10 << j)) != 0) {
					sb.append("\n  T").append("ABCD".charAt(j)).append(n).append(" = ").append(Hex.toString(b, i, 1));
					if (j == 3) sb.append(" (T=").append((td = b[i] & 0xff) & 0x0f).append(")");
					i++;
				}
			y = td & 0xf0;
			n++;
		}
		int h = Math.min(k, b.length - i);
		sb.append("\n  historical bytes: ").append(dataToString(b, i, h)).append(" \"");
		for (int j = i; j < i + h; j++) sb.append(b[j] >= 0x20 && b[j] < 0x7f ? (char) b[j] : '.');
		sb.append('"');
		if (i + h < b.length) sb.append("\n  TCK = ").append(Hex.toString(b, i + h, 1));
		return sb.toString();
	}
}

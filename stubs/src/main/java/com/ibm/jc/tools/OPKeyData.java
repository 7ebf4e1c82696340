// Stand-in for com.ibm.jc.tools.OPKeyData of the card-tools library (not available): parses key
// strings "<key set version>/<key id>/<type>/<hex key>", e.g. "255/1/DES-ECB/404142434445464748494a4b4c4d4e4f".
package com.ibm.jc.tools;

import com.ibm.util.Hex;

public class OPKeyData {
	static final String[] TYPES = { "DES", "DES-ECB", "3DES-CBC" };

	/** Key type names (or numbers) to codes: DES 0x80, DES-ECB 0x81 (the code the callers give DES-ECB keys), 3DES-CBC 0x82. */
	static int type(String s) {
		for (int i = 0; i < TYPES.length; i++)
			if (TYPES[i].equalsIgnoreCase(s)) return 0x80 + i;
		return Integer.decode(s);
	}

	static String typeName(int t) {
		return t >= 0x80 && t < 0x80 + TYPES.length ? TYPES[t - 0x80] : Integer.toString(t);
	}

	/** Fills the first n of set, id, type into setIdType and returns the key value. */
	public static byte[] parseKey(String key, int[] setIdType, int n) {
		String[] f = key.trim().split("/");
		if (f.length != 4) throw new IllegalArgumentException("Key must be <set>/<id>/<type>/<hex key>: " + key);
		int[] v = { Integer.decode(f[0]), Integer.decode(f[1]), type(f[2]) };
		System.arraycopy(v, 0, setIdType, 0, Math.min(n, 3));
		byte[] k = Hex.toByteArray(f[3]);
		if (k.length != 8 && k.length != 16 && k.length != 24) throw new IllegalArgumentException("Bad key length " + k.length + ": " + key);
		return k;
	}
}

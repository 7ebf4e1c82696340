// Stand-in for com.ibm.jc.OPKey of the card-tools library (not available): one key of a card
// manager key set (key set version, key id, key type, key value).
package com.ibm.jc;

import com.ibm.util.Hex;

public class OPKey {
	public final int set, id, type;
	public final byte[] key;

	public OPKey(int set, int id, int type, byte[] key) {
		this.set = set;
		this.id = id;
		this.type = type;
		this.key = key.clone();
	}

	public String toString() {
		return set + "/" + id + "/" + type + "/" + Hex.toString(key);
	}
}

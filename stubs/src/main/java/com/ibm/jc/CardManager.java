// Stand-in for com.ibm.jc.CardManager of the card-tools library (not available): the card
// manager (issuer security domain) of a GlobalPlatform card; the commands are in SecurityDomain.
package com.ibm.jc;

public class CardManager extends SecurityDomain {
	public static final byte[] daid = { (byte) 0xA0, 0x00, 0x00, 0x00, 0x03, 0x00, 0x00, 0x00 };

	public CardManager() {
	}

	public CardManager(JCard card, byte[] aid) {
		super(card, aid);
	}

	public void setCard(JCard card) {
		this.card = card;
	}

	public void setAID(byte[] aid) {
		this.aid = aid;
	}

	/** GET DATA of the CPLC (tag 9F7F): { OS identifier, OS release date, OS release level }. */
	public int[] getOSInfo() {
		byte[] r = command(0x80, 0xCA, 0x9F, 0x7F, new byte[0], true, macAll);
		JCUtil.check9000(r);
		int o = r.length > 3 && (r[0] & 0xff) == 0x9F && r[1] == 0x7F ? 3 : 0;
		if (r.length - 2 < o + 10) throw new JCException("CPLC data too short");
		int[] v = new int[3];
		for (int i = 0; i < 3; i++) v[i] = (r[o + 4 + 2 * i] & 0xff) << 8 | (r[o + 5 + 2 * i] & 0xff);
		return v;
	}
}

// Stand-in for com.ibm.jc.JCApplet of the card-tools library (not available): an applet
// instance on a card, addressed by its AID.
package com.ibm.jc;

import java.util.Arrays;

public class JCApplet {
	protected JCard card;
	protected byte[] aid;

	public JCApplet(JCard card, byte[] aid) {
		this.card = card;
		this.aid = aid;
	}

	protected JCApplet() {
	}

	/** SELECT by AID; returns the response data (without the status word). */
	public byte[] select() {
		byte[] r = card.term.send(0, 0x00, 0xA4, 0x04, 0x00, aid.length, aid, 0, 0);
		JCUtil.check9000(r);
		return Arrays.copyOf(r, r.length - 2);
	}

	/** Sends a command to the (selected) applet; data may be null, le > 0 adds Le. Returns the response data and status word. */
	public byte[] send(int cla, int ins, int p1, int p2, byte[] data, int le) {
		return card.term.send(0, cla, ins, p1, p2, data == null ? 0 : data.length, data, 0, le);
	}
}

package com.ibm.bluez.jcop.eclipse.demopack.queens;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;

/**
 * Card side of the eight queens demo (QueensDemo): INS B0 answers the next solution as 9 bytes,
 * the queen's column for each of the rows 0..7 and the solution's number 1..92. After the 92nd the
 * search starts over with the first. Selecting the applet restarts the search.
 */
public class Queens extends Applet {
	private static final byte N = 8;
	private static final byte INS_NEXT = (byte) 0xB0;

	/** Column of the queen in each row, -1 before the first try; the board is kept in RAM. */
	private final byte[] col;
	/** [0]: row where the search goes on, [1]: number of the last solution answered. */
	private final byte[] state;

	private Queens() {
		col = JCSystem.makeTransientByteArray(N, JCSystem.CLEAR_ON_DESELECT);
		state = JCSystem.makeTransientByteArray((short) 2, JCSystem.CLEAR_ON_DESELECT);
	}

	public static void install(byte[] bArray, short bOffset, byte bLength) {
		new Queens().register(bArray, (short) (bOffset + 1), bArray[bOffset]);
	}

	public boolean select() {
		state[0] = 0;
		state[1] = 0;
		col[0] = -1;
		return true;
	}

	public void process(APDU apdu) {
		if (selectingApplet()) return;
		byte[] buf = apdu.getBuffer();
		if (buf[ISO7816.OFFSET_CLA] != 0) ISOException.throwIt(ISO7816.SW_CLA_NOT_SUPPORTED);
		if (buf[ISO7816.OFFSET_INS] != INS_NEXT) ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
		next();
		for (short i = 0; i < N; i++) buf[i] = col[i];
		buf[N] = state[1];
		apdu.setOutgoingAndSend((short) 0, (short) (N + 1));
	}

	/** Backtracks from the saved row to the next placement of all N queens. */
	private void next() {
		byte r = state[0];
		while (true) {
			do col[r]++;
			while (col[r] < N && !free(r));
			if (col[r] < N) {
				if (r == N - 1) break;
				col[++r] = -1;
			} else if (--r < 0) { // all solutions seen: start over
				r = 0;
				col[0] = -1;
				state[1] = 0;
			}
		}
		state[0] = r;
		state[1]++;
	}

	/** True if the queen in row r is attacked by none of the rows above. */
	private boolean free(byte r) {
		for (byte i = 0; i < r; i++) {
			short d = (short) (col[r] - col[i]);
			if (d == 0 || d == (short) (r - i) || d == (short) (i - r)) return false;
		}
		return true;
	}
}

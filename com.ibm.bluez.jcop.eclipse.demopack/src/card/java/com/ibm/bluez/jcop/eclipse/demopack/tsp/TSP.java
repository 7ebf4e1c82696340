package com.ibm.bluez.jcop.eclipse.demopack.tsp;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;

/**
 * Card side of the travelling salesman demo (TSPDemo), a branch and bound search over the tours
 * that start at city 0:
 * INS 10 (P1 = n, 2..20) starts a new problem of n cities; INS 12 appends its data to the n*n
 * distance matrix (row by row, 1..255 each); INS 20 searches on and answers 01, the length (2 bytes)
 * and the n cities of the next tour shorter than all before, or 02 and the best tour so far when a
 * command's share of the search ends without one, or 00 when the search is over (the last tour
 * answered is the shortest).
 */
public class TSP extends Applet {
	private static final byte MAX = 20;
	private static final byte INS_RESET = 0x10, INS_LOAD = 0x12, INS_NEXT = 0x20;
	/** Cities tried per INS 20, so that no command runs for long. */
	private static final short STEPS = 2000;

	private final byte[] dist = new byte[MAX * MAX];
	private final byte[] best = new byte[MAX];
	/** The tour being built: path[0..depth], the next city to try after path[depth], the visited ones. */
	private final byte[] path, next, seen, minOut;
	/** [0] n, [1] bytes of the matrix loaded, [2] depth (-1: search not started, -2: over),
	 *  [3] best length (0: none), [4] sum of minOut of the cities not yet visited */
	private final short[] st;
	/** Length of the tour up to each depth. */
	private final short[] len;

	private TSP() {
		path = JCSystem.makeTransientByteArray(MAX, JCSystem.CLEAR_ON_DESELECT);
		next = JCSystem.makeTransientByteArray(MAX, JCSystem.CLEAR_ON_DESELECT);
		seen = JCSystem.makeTransientByteArray(MAX, JCSystem.CLEAR_ON_DESELECT);
		minOut = JCSystem.makeTransientByteArray(MAX, JCSystem.CLEAR_ON_DESELECT);
		len = JCSystem.makeTransientShortArray(MAX, JCSystem.CLEAR_ON_DESELECT);
		st = JCSystem.makeTransientShortArray((short) 5, JCSystem.CLEAR_ON_DESELECT);
	}

	public static void install(byte[] bArray, short bOffset, byte bLength) {
		new TSP().register(bArray, (short) (bOffset + 1), bArray[bOffset]);
	}

	public void process(APDU apdu) {
		if (selectingApplet()) return;
		byte[] buf = apdu.getBuffer();
		if (buf[ISO7816.OFFSET_CLA] != 0) ISOException.throwIt(ISO7816.SW_CLA_NOT_SUPPORTED);
		switch (buf[ISO7816.OFFSET_INS]) {
		case INS_RESET:
			if (buf[ISO7816.OFFSET_P1] < 2 || buf[ISO7816.OFFSET_P1] > MAX) ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
			st[0] = buf[ISO7816.OFFSET_P1];
			st[1] = 0;
			st[2] = -1;
			st[3] = 0;
			return;
		case INS_LOAD:
			short n = apdu.setIncomingAndReceive();
			if (st[0] == 0 || st[2] != -1) ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
			if ((short) (st[1] + n) > (short) (st[0] * st[0])) ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
			st[1] = Util.arrayCopy(buf, ISO7816.OFFSET_CDATA, dist, st[1], n);
			return;
		case INS_NEXT:
			if (st[0] == 0 || st[1] != (short) (st[0] * st[0])) ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
			if (st[2] == -1) start();
			byte found = st[2] == -2 ? 0 : search();
			buf[0] = found;
			if (found == 0) {
				apdu.setOutgoingAndSend((short) 0, (short) 1);
				return;
			}
			Util.setShort(buf, (short) 1, st[3]);
			Util.arrayCopyNonAtomic(best, (short) 0, buf, (short) 3, st[0]);
			apdu.setOutgoingAndSend((short) 0, (short) (3 + st[0]));
			return;
		default:
			ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
		}
	}

	private short d(short from, short to) {
		return (short) (dist[(short) (from * st[0] + to)] & 0xFF);
	}

	/** The shortest way out of each city is a lower bound for the rest of a tour. */
	private void start() {
		short n = st[0];
		st[4] = 0;
		for (short i = 0; i < n; i++) {
			short m = 255;
			for (short j = 0; j < n; j++)
				if (j != i && d(i, j) < m) m = d(i, j);
			minOut[i] = (byte) m;
			seen[i] = 0;
			if (i > 0) st[4] += m;
		}
		path[0] = 0;
		seen[0] = 1;
		next[0] = 1;
		len[0] = 0;
		st[2] = 0;
	}

	/** Goes on with the search; answers 1 on a shorter tour, 2 when its steps are used up, 0 at the end. */
	private byte search() {
		short n = st[0], k = st[2];
		for (short steps = STEPS; steps > 0; steps--) {
			short from = path[k], c = next[k];
			while (c < n && seen[c] != 0) c++;
			if (c == n) { // all ways on from here tried: go back
				if (k == 0) {
					st[2] = -2;
					return 0;
				}
				seen[from] = 0;
				st[4] += (short) (minOut[from] & 0xFF);
				k--;
				continue;
			}
			next[k] = (byte) (c + 1);
			short l = (short) (len[k] + d(from, c));
			if (k == n - 2) { // c is the last city: close the tour
				l += d(c, (short) 0);
				if (st[3] == 0 || l < st[3]) {
					st[3] = l;
					Util.arrayCopyNonAtomic(path, (short) 0, best, (short) 0, (short) (n - 1));
					best[(short) (n - 1)] = (byte) c;
					st[2] = k;
					return 1;
				}
			} else if (st[3] == 0 || (short) (l + st[4]) < st[3]) { // the rest leaves c and each city not seen
				k++;
				path[k] = (byte) c;
				seen[c] = 1;
				st[4] -= (short) (minOut[c] & 0xFF);
				next[k] = 1;
				len[k] = l;
			}
		}
		st[2] = k;
		return 2;
	}
}

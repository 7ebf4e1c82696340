/*
 * The applet from the .jcp fixture: install reads the instance AID length at bOffset, with the AID
 * bytes after it, and process accepts only selection.
 */
package purse;

import javacard.framework.*;

public class Purse extends Applet {
	public static void install(byte[] bArray, short bOffset, byte bLength) {
		new Purse().register(bArray, (short) (bOffset + 1), bArray[bOffset]);
	}

	public void process(APDU apdu) {
		if (selectingApplet()) return;
		ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
	}
}

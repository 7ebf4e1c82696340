package com.ibm.bluez.jcop.eclipse.signlite.pkcs15;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.OwnerPIN;

/**
 * Card side of SignLite: the PKCS#15 token's user PIN (reference 81), set once in personalisation
 * and then verified. Commands:
 * 80 24 01 81 PIN: sets the initial PIN, 4 to 16 ASCII digits (CHANGE REFERENCE DATA, new data only);
 * only before personalisation, which it ends.
 * 00 20 00 81 PIN: VERIFY; 9000, or 63Cx with x tries left (3 in all), 6983 when blocked; with no data
 * it answers 9000 if verified in this session, else 63Cx.
 * The install parameters are accepted and not used.
 */
public class PKCS15 extends Applet {
	private static final byte PIN_REF = (byte) 0x81, PIN_MIN = 4, PIN_MAX = 16, TRIES = 3;

	private final OwnerPIN pin = new OwnerPIN(TRIES, PIN_MAX);
	private boolean personalised;

	public static void install(byte[] bArray, short bOffset, byte bLength) {
		new PKCS15().register(bArray, (short) (bOffset + 1), bArray[bOffset]);
	}

	public void deselect() {
		pin.reset();
	}

	public void process(APDU apdu) {
		if (selectingApplet()) return;
		byte[] buf = apdu.getBuffer();
		byte cla = buf[ISO7816.OFFSET_CLA], ins = buf[ISO7816.OFFSET_INS];
		if (cla == (byte) 0x80 && ins == 0x24) setPin(apdu, buf);
		else if (cla == 0 && ins == 0x20) verify(apdu, buf);
		else if (cla != 0 && cla != (byte) 0x80) ISOException.throwIt(ISO7816.SW_CLA_NOT_SUPPORTED);
		else ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
	}

	private void setPin(APDU apdu, byte[] buf) {
		if (personalised) ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		if (buf[ISO7816.OFFSET_P1] != 1 || buf[ISO7816.OFFSET_P2] != PIN_REF) ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
		short len = apdu.setIncomingAndReceive();
		if (len < PIN_MIN || len > PIN_MAX) ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
		for (short i = 0; i < len; i++) {
			byte c = buf[(short) (ISO7816.OFFSET_CDATA + i)];
			if (c < '0' || c > '9') ISOException.throwIt(ISO7816.SW_WRONG_DATA);
		}
		pin.update(buf, ISO7816.OFFSET_CDATA, (byte) len);
		personalised = true;
	}

	private void verify(APDU apdu, byte[] buf) {
		if (!personalised) ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		if (buf[ISO7816.OFFSET_P1] != 0 || buf[ISO7816.OFFSET_P2] != PIN_REF) ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
		short len = apdu.setIncomingAndReceive();
		if (len > PIN_MAX) ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
		if (pin.getTriesRemaining() == 0) ISOException.throwIt((short) 0x6983); // authentication method blocked
		if (len == 0 && pin.isValidated()) return;
		if (len == 0 || !pin.check(buf, ISO7816.OFFSET_CDATA, (byte) len))
			ISOException.throwIt((short) (0x63C0 | pin.getTriesRemaining()));
	}
}

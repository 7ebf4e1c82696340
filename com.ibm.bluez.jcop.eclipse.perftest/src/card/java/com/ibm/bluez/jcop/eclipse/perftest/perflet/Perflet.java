package com.ibm.bluez.jcop.eclipse.perftest.perflet;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.DESKey;
import javacard.security.KeyBuilder;
import javacard.security.RandomData;
import javacard.security.Signature;
import javacardx.crypto.Cipher;

/**
 * Card side of the performance test (MiniPurse's commands, CLA 00):
 * 0E nothing; 02 takes Lc bytes; 04 answers P1P2 bytes; 06 takes Lc bytes and answers P1P2 bytes;
 * 12 INITIALIZE UPDATE (host challenge; answers card challenge and card cryptogram): the session key
 * is the static key's 3DES-ECB of host|card challenge, the card cryptogram its 3DES-ECB of the host
 * challenge; 14 EXTERNAL AUTHENTICATE (the session key's 3DES-ECB of the card challenge, kept from the
 * INITIALIZE UPDATE; zero before one, as MiniPurse's is; else 6300; answers the balance's low 3 bytes); 16 / 18 increment / decrement: 20 data bytes
 * (increment: 4-byte value first, decrement: a 3-byte BCD value at 17) and the 3DES CBC MAC of
 * INS..data with the session key, else 6982; answer the 4-byte balance;
 * 80 answers P1 random bytes; 82 answers the 3DES of P1 bytes; 84 / A2 3DES / MAC of P1 bytes, P2
 * times; 86 / 88 BCD to binary / binary to BCD of the data, P1 times; 8A / 8C / 8E / A0 copy the
 * data P1 times with arrayCopy / arrayCopyNonAtomic to EEPROM, or ten times to RAM.
 * The static key is zero; selecting the applet sets the session key to zero too. The balance is kept
 * modulo 2^32, so no decrement is refused.
 */
public class Perflet extends Applet {
	private static final short ZERO = 0, RAM_TIMES = 10;

	private final byte[] balance = new byte[4];
	private final byte[] ee = new byte[255];
	/** [0..7] card challenge, [8..15] scratch, [16..23] the host's EXTERNAL AUTHENTICATE cryptogram */
	private final byte[] tmp;
	private final byte[] ram;
	private final DESKey staticKey, sessionKey;
	private final Cipher ecb, cbc;
	private final Signature mac;
	private final RandomData rnd;

	private Perflet() {
		tmp = JCSystem.makeTransientByteArray((short) 24, JCSystem.CLEAR_ON_DESELECT);
		ram = JCSystem.makeTransientByteArray((short) 255, JCSystem.CLEAR_ON_DESELECT);
		staticKey = (DESKey) KeyBuilder.buildKey(KeyBuilder.TYPE_DES, KeyBuilder.LENGTH_DES3_2KEY, false);
		sessionKey = (DESKey) KeyBuilder.buildKey(KeyBuilder.TYPE_DES, KeyBuilder.LENGTH_DES3_2KEY, false);
		staticKey.setKey(tmp, ZERO);
		ecb = Cipher.getInstance(Cipher.ALG_DES_ECB_NOPAD, false);
		cbc = Cipher.getInstance(Cipher.ALG_DES_CBC_NOPAD, false);
		mac = Signature.getInstance(Signature.ALG_DES_MAC8_NOPAD, false);
		rnd = RandomData.getInstance(RandomData.ALG_SECURE_RANDOM);
	}

	public static void install(byte[] bArray, short bOffset, byte bLength) {
		new Perflet().register(bArray, (short) (bOffset + 1), bArray[bOffset]);
	}

	public boolean select() {
		Util.arrayFillNonAtomic(tmp, ZERO, (short) 24, (byte) 0);
		sessionKey.setKey(tmp, ZERO);
		return true;
	}

	public void process(APDU apdu) {
		if (selectingApplet()) return;
		byte[] buf = apdu.getBuffer();
		if (buf[ISO7816.OFFSET_CLA] != 0) ISOException.throwIt(ISO7816.SW_CLA_NOT_SUPPORTED);
		short lc = apdu.setIncomingAndReceive();
		short p1 = (short) (buf[ISO7816.OFFSET_P1] & 0xFF), p2 = (short) (buf[ISO7816.OFFSET_P2] & 0xFF);
		short out = 0, i;
		switch (buf[ISO7816.OFFSET_INS]) {
		case 0x0E:
		case 0x02:
			break;
		case 0x04:
		case 0x06:
			out = Util.getShort(buf, ISO7816.OFFSET_P1);
			if (out < 0 || out > 256) ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
			break;
		case 0x12: // INITIALIZE UPDATE
			length(lc, (short) 8);
			rnd.generateData(tmp, ZERO, (short) 8);
			Util.arrayCopyNonAtomic(buf, ISO7816.OFFSET_CDATA, tmp, (short) 8, (short) 8);
			Util.arrayCopyNonAtomic(tmp, ZERO, tmp, (short) 16, (short) 8);
			ecb.init(staticKey, Cipher.MODE_ENCRYPT);
			ecb.doFinal(tmp, (short) 8, (short) 16, tmp, (short) 8);
			sessionKey.setKey(tmp, (short) 8);
			ecb.init(sessionKey, Cipher.MODE_ENCRYPT);
			ecb.doFinal(buf, ISO7816.OFFSET_CDATA, (short) 8, tmp, (short) 8);
			Util.arrayCopyNonAtomic(tmp, ZERO, buf, ZERO, (short) 16);
			ecb.doFinal(tmp, ZERO, (short) 8, tmp, (short) 16);
			out = 16;
			break;
		case 0x14: // EXTERNAL AUTHENTICATE
			length(lc, (short) 8);
			if (Util.arrayCompare(tmp, (short) 16, buf, ISO7816.OFFSET_CDATA, (short) 8) != 0)
				ISOException.throwIt((short) 0x6300);
			Util.arrayCopyNonAtomic(balance, (short) 1, buf, ZERO, (short) 3);
			out = 3;
			break;
		case 0x16: // increment
		case 0x18: // decrement
			length(lc, (short) 28);
			mac.init(sessionKey, Signature.MODE_VERIFY);
			if (!mac.verify(buf, ISO7816.OFFSET_INS, (short) 24, buf, (short) 25, (short) 8))
				ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
			boolean inc = buf[ISO7816.OFFSET_INS] == 0x16;
			if (!inc) bcd2bin(buf, (short) 22, buf, ISO7816.OFFSET_CDATA);
			short c = 0;
			for (i = 3; i >= 0; i--) {
				short v = (short) (buf[(short) (ISO7816.OFFSET_CDATA + i)] & 0xFF);
				c += (short) ((balance[i] & 0xFF) + (inc ? v : (short) -v));
				tmp[(short) (8 + i)] = (byte) c;
				c >>= 8;
			}
			Util.arrayCopy(tmp, (short) 8, balance, ZERO, (short) 4);
			Util.arrayCopyNonAtomic(balance, ZERO, buf, ZERO, (short) 4);
			out = 4;
			break;
		case (byte) 0x80:
			rnd.generateData(buf, ZERO, p1);
			out = p1;
			break;
		case (byte) 0x82:
			crypt(buf, p1, (short) 1);
			out = p1;
			break;
		case (byte) 0x84:
			crypt(buf, p1, p2);
			break;
		case (byte) 0xA2:
			mac.init(sessionKey, Signature.MODE_SIGN);
			for (i = 0; i < p2; i++) mac.sign(buf, ZERO, p1, tmp, (short) 8);
			break;
		case (byte) 0x86:
			length(lc, (short) 3);
			for (i = 0; i < p1; i++) bcd2bin(buf, ISO7816.OFFSET_CDATA, buf, ZERO);
			out = 4;
			break;
		case (byte) 0x88:
			length(lc, (short) 4);
			for (i = 0; i < p1; i++) bin2bcd(buf, ISO7816.OFFSET_CDATA, buf, ZERO);
			out = 3;
			break;
		case (byte) 0x8A:
			for (i = 0; i < p1; i++) Util.arrayCopy(buf, ISO7816.OFFSET_CDATA, ee, ZERO, lc);
			break;
		case (byte) 0x8C:
			for (i = 0; i < p1; i++) Util.arrayCopyNonAtomic(buf, ISO7816.OFFSET_CDATA, ee, ZERO, lc);
			break;
		case (byte) 0x8E:
			for (i = 0; i < p1; i++)
				for (short j = 0; j < RAM_TIMES; j++) Util.arrayCopy(buf, ISO7816.OFFSET_CDATA, ram, ZERO, lc);
			break;
		case (byte) 0xA0:
			for (i = 0; i < p1; i++)
				for (short j = 0; j < RAM_TIMES; j++) Util.arrayCopyNonAtomic(buf, ISO7816.OFFSET_CDATA, ram, ZERO, lc);
			break;
		default:
			ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
		}
		if (out > 0) apdu.setOutgoingAndSend(ZERO, out);
	}

	private static void length(short lc, short expected) {
		if (lc != expected) ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
	}

	/** 3DES-CBC with the session key of the first len bytes of buf (a multiple of 8), in place, times times. */
	private void crypt(byte[] buf, short len, short times) {
		if ((len & 7) != 0) ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
		cbc.init(sessionKey, Cipher.MODE_ENCRYPT);
		for (short i = 0; i < times; i++) cbc.doFinal(buf, ZERO, len, buf, ZERO);
	}

	/** Six BCD digits (3 bytes) to a 4-byte big-endian number. */
	private static void bcd2bin(byte[] bcd, short off, byte[] bin, short binOff) {
		Util.arrayFillNonAtomic(bin, binOff, (short) 4, (byte) 0);
		for (short i = 0; i < 6; i++) {
			short c = (short) ((bcd[(short) (off + (i >> 1))] >> ((i & 1) == 0 ? 4 : 0)) & 0x0F);
			if (c > 9) ISOException.throwIt(ISO7816.SW_DATA_INVALID);
			for (short j = 3; j >= 0; j--) { // bin = bin * 10 + digit
				c += (short) ((bin[(short) (binOff + j)] & 0xFF) * 10);
				bin[(short) (binOff + j)] = (byte) c;
				c = (short) ((c >> 8) & 0xFF);
			}
		}
	}

	/** A 4-byte big-endian number to its six lowest BCD digits (3 bytes). */
	private void bin2bcd(byte[] bin, short off, byte[] bcd, short bcdOff) {
		Util.arrayCopyNonAtomic(bin, off, tmp, (short) 8, (short) 4);
		for (short i = 0; i < 6; i++) {
			short r = 0;
			for (short j = 8; j < 12; j++) { // tmp / 10, remainder in r
				r = (short) ((r << 8) | (tmp[j] & 0xFF));
				tmp[j] = (byte) (r / 10);
				r = (short) (r % 10);
			}
			short p = (short) (bcdOff + 2 - (i >> 1));
			bcd[p] = (i & 1) == 0 ? (byte) r : (byte) (bcd[p] | (r << 4));
		}
	}
}

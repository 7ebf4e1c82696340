/*
 * Checks that the AID notation yields the expected bytes, that AID.parse packs a status code and a
 * length into its int result, and that the text forms an AID prints parse back into an equal AID.
 */
package com.ibm.bluez.jcop.eclipse.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.bluez.jcop.eclipse.IAID;

import org.junit.jupiter.api.Test;

/** The AID notation (AID.parse) and the AID's text forms. */
class AIDTest {

	/**
	 * Goes through the AID constructor, so each assertion compares a notation string with the raw
	 * bytes it produced.
	 */
	private static byte[] bytes(String s) {
		return new AID(s).getBytes();
	}

	@Test
	void notationGivesBytes() {
		assertArrayEquals(new byte[] { (byte) 0xA0, 0, 0, 0, 0x62, 1, 1 }, bytes("A0 00 00 00 62 01 01"));
		assertArrayEquals("pkgaid".getBytes(), bytes("|pkgaid"));
		assertArrayEquals(new byte[] { (byte) 0xA0, 'a', 'b', 1, 2 }, bytes("A0|ab|0102"));
		// The #( ) group is expected to become a length byte followed by its contents: two bytes
		// inside give 02, then 01 02.
		assertArrayEquals(new byte[] { (byte) 0xA0, 0, 0, 0, 0x62, 2, 1, 2 }, bytes("A0 00 00 00 62 #(01 02)"));
		// A bracketed range expands to every value in it, and the bracketed count form repeats one
		// byte: [03xFF] gives three FF bytes.
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, bytes("[01-05]"));
		assertArrayEquals(new byte[] { (byte) 0xA0, 0, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF }, bytes("A0 00 00 [03xFF]"));
	}

	@Test
	void parseReportsStatusAndLength() {
		// The low byte holds the status and the byte above it holds the length, so seven bytes
		// give 7 << 8 ORed with STATUS_OK; the mask keeps just those two bytes.
		assertEquals(7 << 8 | IAID.STATUS_OK, AID.parse("A0000000620101", null) & 0xFFFF);
		assertEquals(IAID.STATUS_NOAID, AID.parse("", null) & 0xFF);
		assertEquals(IAID.STATUS_TOOSHORT, AID.parse("A0 00 00 00", null) & 0xFF);
		assertEquals(IAID.STATUS_TOOLONG, AID.parse("[11x00]", null) & 0xFF);
		assertEquals(IAID.STATUS_NIBBLE, AID.parse("A0 00 00 00 6", null) & 0xFF);
		assertEquals(IAID.STATUS_INVALID, AID.parse("A0 00 00 00 6G", null) & 0xFF);
		assertEquals(IAID.STATUS_INVALID, AID.parse("#(A0 00 00 00 62", null) & 0xFF);
	}

	@Test
	void textFormsReadBack() {
		AID typed = new AID("a0 00 00 00 62");
		AID made = new AID(new byte[] { (byte) 0xA0, 0, 0, 0, 0x62 }, 0, 5);
		assertEquals("a0 00 00 00 62", typed.toString()); // kept as the user typed it
		assertEquals("0xA0:0x00:0x00:0x00:0x62", made.toString());
		assertEquals("A000000062", made.toString(IAID.FORMAT_HEX_AA));
		assertEquals(typed, made);
		// what the AID manager stores (toString) reads back, also for an AID made from bytes
		assertEquals(made, new AID(made.toString()));
		assertEquals(made, new AID(made.toString(IAID.FORMAT_HEX_AA)));
		assertEquals(made.getRID(), new AID("A0 00 00 00 62 01").getRID());
	}
}

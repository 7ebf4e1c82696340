// Stand-in for com.ibm.util.charsets.IBMCharsetProvider of the card-tools library (not
// available): UTF-8 and the GSM 03.38 (3GPP TS 23.038) 7-bit default alphabet with its
// extension table, one septet per byte (unpacked), as SIM text strings use it.
package com.ibm.util.charsets;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;
import java.nio.charset.spi.CharsetProvider;
import java.util.Arrays;
import java.util.Iterator;

/**
 * In this stub, forName ignores case and drops dots, hyphens and underscores before comparing with
 * GSM0338; a match gets the single Gsm0338 instance. Any other name goes to Charset.forName, and a
 * name Java rejects gives null. Gsm0338 writes each character as one septet byte, or as 0x1B
 * followed by an extension code. Decoding reverses this and rejects bytes above 0x7F.
 */
public class IBMCharsetProvider extends CharsetProvider {
	static final Charset GSM = new Gsm0338();

	/** "UTF-8" (or any name Java knows) and "GSM0338" / "GSM03.38"; null if unknown. */
	public static Charset forName(String name) {
		if (name.replace(".", "").replace("-", "").replace("_", "").equalsIgnoreCase("GSM0338")) return GSM;
		try {
			return Charset.forName(name);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static ByteBuffer encode(Charset cs, String s) throws CharacterCodingException {
		return cs.newEncoder().encode(CharBuffer.wrap(s));
	}

	public Iterator<Charset> charsets() {
		return Arrays.asList(GSM, StandardCharsets.UTF_8).iterator();
	}

	public Charset charsetForName(String name) {
		return forName(name);
	}

	static class Gsm0338 extends Charset {
		/** Default alphabet, index = septet; 0x1B is the escape to the extension table. */
		static final String BASIC = "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5"
				+ "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u001b\u00c6\u00e6\u00df\u00c9"
				+ " !\"#\u00a4%&'()*+,-./0123456789:;<=>?"
				+ "\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
				+ "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";
		/** Extension table: characters and the septets that follow the escape. */
		static final String EXT = "\f^{}\\[~]|\u20ac";
		static final byte[] EXT_CODES = { 0x0A, 0x14, 0x28, 0x29, 0x2F, 0x3C, 0x3D, 0x3E, 0x40, 0x65 };

		Gsm0338() {
			super("GSM0338", new String[] { "GSM03.38", "GSM-03.38" });
		}

		public boolean contains(Charset cs) {
			return cs == this;
		}

		public CharsetEncoder newEncoder() {
			return new CharsetEncoder(this, 1.1f, 2) {
				protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {
					while (in.hasRemaining()) {
						char c = in.get();
						int b = c == 0x1b ? -1 : BASIC.indexOf(c), e = EXT.indexOf(c);
						if (b < 0 && e < 0) {
							in.position(in.position() - 1);
							return CoderResult.unmappableForLength(1);
						}
						if (out.remaining() < (b < 0 ? 2 : 1)) {
							in.position(in.position() - 1);
							return CoderResult.OVERFLOW;
						}
						if (b >= 0) out.put((byte) b);
						else out.put((byte) 0x1b).put(EXT_CODES[e]);
					}
					return CoderResult.UNDERFLOW;
				}
			};
		}

		public CharsetDecoder newDecoder() {
			return new CharsetDecoder(this, 1, 1) {
				protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
					while (in.hasRemaining()) {
						int p = in.position(), b = in.get() & 0xff;
						if (b == 0x1b && !in.hasRemaining()) {
							in.position(p);
							return CoderResult.UNDERFLOW;
						}
						int e = -1;
						if (b == 0x1b) {
							byte x = in.get();
							for (int i = 0; i < EXT_CODES.length; i++)
								if (EXT_CODES[i] == x) e = i;
						}
						if (b > 0x7f || (b == 0x1b && e < 0)) {
							in.position(p);
							return CoderResult.malformedForLength(b == 0x1b ? 2 : 1);
						}
						if (!out.hasRemaining()) {
							in.position(p);
							return CoderResult.OVERFLOW;
						}
						out.put(b == 0x1b ? EXT.charAt(e) : BASIC.charAt(b));
					}
					return CoderResult.UNDERFLOW;
				}
			};
		}
	}
}

package com.ibm.bluez.jcop.eclipse.internal;

import com.ibm.bluez.jcop.eclipse.IAID;

/**
 * Implementation of Application Identifier type.
 *
 */
public class AID implements IAID {
    private static char[]   HEX_CHARS   = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    private byte[]          aid;
    private int             len;
    private int             hash        = 0;
    private String          strRep;     // cached string representation

    /**
     * Copies up to 16 bytes of data starting at ofs
     *
     * @param data
     * @param ofs
     * @param len
     */
    public AID(final byte[] data, final int ofs, final int len) {
        // The buffer is always 16 bytes and len tells how many are used; a longer input is cut to
        // 16 bytes.
        this.aid = new byte[16];
        this.len = Math.min(len, this.aid.length);
        System.arraycopy(data, ofs, this.aid, 0, this.len);
        this.strRep = null;
    }

    /**
     * internal use only: take this array and wrap it
     *
     * @param aid
     * @param len
     */
    private AID(final byte[] aid, final int len) {
        // Takes ownership of the array without copying it, so the caller must not change it
        // afterwards.
        this.aid = aid;
        this.len = len;
        this.strRep = null;
    }

    public AID(final String str) throws NumberFormatException {
        final byte[] bite = new byte[16];
        int stat = parse(str, bite);
        // toString() of an AID made from bytes gives "0xA0:0x00:...", which only the older parser
        // reads.
        if ((stat & 0x000000FF) != STATUS_OK) stat = oldParse(str, bite);
        // Only the low 8 bits carry the status, and bits 8-15 give the byte count, so "A000000003"
        // gives len 5.
        if ((stat & 0x000000FF) != STATUS_OK) throw new NumberFormatException();
        this.aid = bite;
        this.len = (stat >> 8) & 0x000000FF;
        // toString() then returns the user's text exactly as typed, so two equal AIDs can print
        // differently.
        this.strRep = str; // optimistic: don't alter user's formatting
    }

    /**
     * Formats according to one of the FORMAT_* constants; null for unknown
     * formats
     */
    @Override
    public String toString(final int format) {
        switch (format) {
        case FORMAT_HEX_AA:
            return toString(this.aid, this.len, "<>", "", '<', '>');
        case FORMAT_HEX_0xAA:
            return toString(this.aid, this.len, "0x<>", ":", '<', '>');
        default:
            return null;
        }
    }

    /**
     * Always copies the first five bytes, even when len is less than 5; unused bytes are zero.
     */
    public IAID getRID() {
        final byte[] bite = new byte[16];
        System.arraycopy(this.aid, 0, bite, 0, 5);
        return new AID(bite, 5);
    }

    /**
     * Formats the first len bytes of aid using the given per-byte format and
     * delimiter
     *
     * @param aid
     * @param len
     */
    private static String toString(final byte[] aid, final int len, final String format, final String delim, final char upper, final char lower) {
        char[] tmp;
        final char[] cformat = format.toCharArray();
        final char[] cdelim = delim.toCharArray();
        final int k = cformat.length;
        final int l = cdelim.length;
        // Output length: with format "0x<>" (k=4), delim ":" (l=1) and len 3, n = 3*4 + 2*1 = 14
        // chars, as in "0xA0:0x00:0x01".
        final int n = (len * k) + (len - 1) * l;
        // target is a concatenation of <format> and <delim> strings with
        // hex-coded digits inserted at <upper> and <lower> positions
        final int m = k + l;
        // x and y are the offsets of the placeholder chars inside one format block, and the hex
        // digits overwrite them.
        final int x = format.indexOf(upper);
        final int y = format.indexOf(lower);
        tmp = new char[n];
        for (int i = 0; i < len; i++ ) {
            // The delimiter goes after block i-1, at block start m*(i-1) plus the format width k.
            if (i != 0) System.arraycopy(cdelim, 0, tmp, m * (i - 1) + k, l);
            System.arraycopy(cformat, 0, tmp, m * i, k);
            byteToHex(aid[i], tmp, m * i + x, m * i + y);
        }
        return new String(tmp);
    }

    /**
     * Writes the two hex digits of the given byte into the given char array.
     *
     * @param bite the
     *        byte to insert
     * @param str the
     *        char array whose hex chars should be replaced (2 each)
     * @param off_upper position of the high nibble digit
     * @param off_lower position of the low nibble digit
     */
    private static void byteToHex(final byte bite, final char[] str, final int off_upper, final int off_lower) {
        // Masking after the shift undoes sign extension: byte 0xA5 gives upper 0xA and lower 0x5.
        final int upper = (bite >> 4) & 0x0F;
        final int lower = bite & 0x000F;
        str[off_upper] = HEX_CHARS[upper];
        str[off_lower] = HEX_CHARS[lower];
    }

    /**
     * Parses an AID string. Hex digit pairs (spaces ignored), "|" toggles
     * between hex and literal character mode, "[aa-bb]" inserts a byte range,
     * "[nnxbb]" repeats byte bb nn times, and "#(" ... ")" (also with &lt;&gt;,
     * {} or []) inserts a length byte for the enclosed data.
     *
     * @param source
     * @param dest
     * @return status in bits 0-7, length in bits 8-15, RID end offset from bit 16
     */
    public static int parse(final String source, final byte[] dest) {
        // wi counts bytes written to data; data may grow past 16 so an over-long AID can still
        // report its length.
        int wi = 0; // current position in data/dest

        byte[] data;
        int bstack = -1, bi, n, ridoff, v, v1, v2, step;
        // Braces may nest up to 25 levels.
        final char[] braceType = new char[5 * 5]; // expected closing brace per nesting level
        final int[] bracePos = new int[5 * 5]; // data[bracePos[i]] contains
                                                // length of braces entry
        char cc, c;
        boolean hexMode = true;

        data = new byte[64];
        n = source.length();
        for (ridoff = 0, bi = 0; bi < n;) {
            // ridoff records the source index at which the fifth byte was completed, that is,
            // where the RID ends in the text.
            if (ridoff == 0 && wi == 5) ridoff = bi;
            c = source.charAt(bi++ );
            // A "#" followed by an opening brace reserves one byte at wi for the length of the
            // enclosed data.
            if (c == '#' && bi < n && ((cc = source.charAt(bi)) == '(' || cc == '<' || cc == '{' || cc == '[')) {
                braceType[++bstack] = cc == '(' ? ')' : cc == '<' ? '>' : cc == '{' ? '}' : ']';
                bracePos[bstack] = wi++ ;
                bi++ ;
            }
            else if (bstack >= 0 && c == braceType[bstack]) {
                // Example: "#(A0 00)" writes 0x02 at the reserved slot, because two bytes follow
                // it.
                data[bracePos[bstack]] = (byte) (wi - bracePos[bstack] - 1);
                bstack-- ;
            }
            else if (c == '|') {
                // this may be one or two pipes, or 20 pipes, whatever visual
                // pleasant...
                hexMode = !hexMode;
            }
            else if (c == '[' && bi + 6 <= n && source.charAt(bi + 5) == ']') {
                v1 = Character.digit(source.charAt(bi + 0), 16) << 4 | 
                     Character.digit(source.charAt(bi + 1), 16);
                v2 = Character.digit(source.charAt(bi + 3), 16) << 4 |
                     Character.digit(source.charAt(bi + 4), 16);
                // Character.digit returns -1 for a bad digit, and after the shift and OR the
                // result is negative.
                if (v1 < 0 || v2 < 0) return STATUS_INVALID;
                switch (cc = source.charAt(bi + 2)) {
                case '-':
                    step = v1 < v2 ? 1 : -1;
                    // "[01-03]" writes 01 02 03, and "[03-01]" writes 03 02 01.
                    data = ensureCapacity(data, wi + (v2 - v1) * step + 1);
                    while (v1 != v2) {
                        data[wi++ ] = (byte) v1;
                        v1 += step;
                    }
                    data[wi++ ] = (byte) v2; // range is inclusive
                    break;
                case 'x':
                    // "[03xFF]" writes FF FF FF; a count of 00 writes nothing.
                    data = ensureCapacity(data, wi + v1);
                    while (v1-- > 0)
                        data[wi++ ] = (byte) v2;
                    break;
                default:
                    return STATUS_INVALID; // invalid range pattern
                }
                bi += 6;
                continue;
            }
            else {
                data = ensureCapacity(data, wi + 1);
                if (hexMode) {
                    // Spaces are skipped only in hex mode; in literal mode they are stored as
                    // bytes.
                    if (c == ' ') continue;
                    // A lone trailing hex digit is reported as STATUS_NIBBLE.
                    if (bi >= n) return ridoff << 16 | STATUS_NIBBLE;
                    v = Character.digit(c, 16) << 4 | 
                        Character.digit(source.charAt(bi), 16);
                    if (v < 0) return STATUS_INVALID;
                    data[wi++ ] = (byte) v;
                    bi++ ;
                }
                else {
                    // In literal mode the low 8 bits of each char are stored as one byte.
                    data[wi++ ] = (byte) c;
                }
            }
        }
        if (ridoff == 0 && wi == 5) ridoff = bi;
        // An unclosed brace makes the whole string invalid.
        if (bstack >= 0) return STATUS_INVALID;
        // Bytes are copied only when dest can hold all of them, so a 16-byte dest receives nothing
        // for an over-long AID.
        if (dest != null && dest.length >= wi) System.arraycopy(data, 0, dest, 0, wi);
        if (wi == 0) return STATUS_NOAID;
        if (wi > 16) return ridoff << 16 | wi << 8 | STATUS_TOOLONG;
        if (wi < 5)  return wi << 8 | STATUS_TOOSHORT;
        // The result packs three fields: RID end offset in bits 16 and up, length in bits 8-15,
        // and STATUS_OK (0) in the low bits.
        return ridoff << 16 | wi << 8;// | STATUS_OK;
    }

    // -------------------------------------------------------------------------
    // Older parser without brace, range and literal support
    // -------------------------------------------------------------------------
    /**
     * Convert String aid to byte array and store in dest (only if dest has 16
     * bytes)
     *
     * @param source
     * @param dest
     * @return some encoded status information
     */
    public static int oldParse(final String source, byte[] dest) {
        // Writes to a private buffer when dest is null or not 16 bytes long, so the caller's array
        // is left unchanged.
        if (dest == null || dest.length != 16) {
            dest = new byte[16]; // always fixed length buffer
        }
        // Works on the bytes of the platform default encoding, not on chars.
        final byte[] src = source.getBytes(); // platform default encoding
        final int n = src.length;

        // A '|' means the newer parse() syntax, which this parser rejects.
        if (source.indexOf('|') != -1) {
            return STATUS_INVALID;
        }
        else if (source.indexOf('x') != -1) {
            // parse "0xAA:0xBB:..." notation
            int state = 0, len = 0, ridoff = 0;
            byte b, cc;
            boolean toolong = false;

            for (int i = 0; i < n; i++ ) {
                if (src[i] == ' ') continue;
                switch (state) {
                case 0: // waiting
                    if (src[i] != '0') return STATUS_INVALID;
                    state = 1;
                    break;
                case 1:
                    if (src[i] != 'x') return STATUS_INVALID;
                    state = 2;
                    break;
                case 2: // waiting for high
                case 3: // waiting for low
                    if (src[i] >= '0' && src[i] <= '9') {
                        b = (byte) (src[i] - '0');
                    }
                    else if (src[i] >= 'a' && src[i] <= 'f') {
                        b = (byte) (10 + (src[i] - 'a'));
                    }
                    else if (src[i] >= 'A' && src[i] <= 'F') {
                        b = (byte) (10 + (src[i] - 'A'));
                    }
                    else return STATUS_INVALID;
                    cc = (byte) (b & 0x0f);
                    // Digits past 16 bytes are still checked for validity but not stored.
                    if (len >= 16) toolong = true;
                    else {
                        if (state == 2) dest[len] = (byte) (cc << 4);
                        else {
                            dest[len] |= cc;
                            if (++len == 5) ridoff = i + 1;
                        }
                    }
                    // A low nibble moves to state 4, which then requires ':' before the next "0x".
                    state = state == 2 ? 3 : 4;
                    break;
                case 4:
                    if (src[i] != ':') return STATUS_INVALID;
                    state = 0;
                    break;
                }
            }
            if (state == 0 && len == 0) return STATUS_NOAID;
            if (state == 3) return ridoff << 16 | len << 8 | STATUS_NIBBLE; // missed
                                                                            // low
            if (state != 4) return STATUS_INVALID;
            if (toolong) return STATUS_TOOLONG;
            if (len < 5) return STATUS_TOOSHORT;
            return ridoff << 16 | len << 8;
        }
        else {
            // parse plain hex digits, spaces ignored
            int state = 0, len = 0, ridoff = 0;
            byte b, cc;
            boolean toolong = false;

            for (int i = 0; i < n; i++ ) {
                if (src[i] == ' ') continue;
                if (src[i] >= '0' && src[i] <= '9') {
                    b = (byte) (src[i] - '0');
                }
                else if (src[i] >= 'a' && src[i] <= 'f') {
                    b = (byte) (10 + (src[i] - 'a'));
                }
                else if (src[i] >= 'A' && src[i] <= 'F') {
                    b = (byte) (10 + (src[i] - 'A'));
                }
                else return STATUS_INVALID;
                cc = (byte) (b & 0x0f);
                if (len >= 16) toolong = true;
                else {
                    switch (state) {
                    case 0: // waiting for high
                        dest[len] = (byte) (cc << 4);
                        break;
                    case 1: // waiting for low
                        dest[len] |= cc;
                        if (++len == 5) ridoff = i + 1;
                        break;
                    }
                }
                // The state alternates between high nibble and low nibble for each hex digit.
                state = state == 0 ? 1 : 0;
            }
            if (state == 0 && len == 0) return STATUS_NOAID;
            if (state == 1) return ridoff << 16 | len << 8 | STATUS_NIBBLE; // missed low
            if (toolong) return STATUS_TOOLONG;
            if (len < 5) return STATUS_TOOSHORT;
            return ridoff << 16 | len << 8;// | STATUS_OK;
        }
    }

    // -------------------------------------------------------------------------

    private static byte[] ensureCapacity(final byte[] data, final int n) {
        if (n > data.length) {
            final byte[] d = new byte[n];
            System.arraycopy(data, 0, d, 0, data.length);
            return d;
        }
        else {
            return data;
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) { return true; }
        if (obj instanceof IAID) {
            final byte[] bite = ((IAID) obj).getBytes();
            // Compares only the first len bytes, which lets this AID equal any IAID with the same
            // bytes, as IAID requires.
            if (bite.length != this.len) return false;
            for (int i = 0; i < this.len; i++ ) {
                if (bite[i] != this.aid[i]) return false;
            }
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int h = this.hash;
        // The hash is computed lazily and cached; a hash that is really 0 is simply computed again
        // on each call.
        if (h == 0) {
            final int len = this.len;
            for (int i = 0; i < len; i++ )
                h = 31 * h + this.aid[i];
            this.hash = h;
            return h;
        }
        else return h;
    }

    @Override
    public String toString() {
        if (this.strRep != null) return this.strRep;
        String str = toString(FORMAT_HEX_0xAA);
        // A default string format is used, but "" is returned if it yields null.
        if (str == null) str = "";
        return str;
    }

    @Override
    public byte[] getBytes() {
        // Returns a copy of the used bytes, so callers cannot change the internal buffer.
        final byte[] bite = new byte[this.len];
        System.arraycopy(this.aid, 0, bite, 0, this.len);
        return bite;
    }

}

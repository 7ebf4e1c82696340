package com.ibm.bluez.jcop.eclipse;

/**
 *
 * Application identifier interface; object equality must acknowledge instances
 * of this interface.
 *
 */
public interface IAID {
    // defined format types: routinization via toString(int)
    int FORMAT_HEX_AA = 0; // plain hex digits without separators
    /**
     * With this format, bytes 0xA0 and 0x01 are rendered as "0xA0:0x01".
     */
    int FORMAT_HEX_0xAA = 1; // hex format with 0x prefix and colon sep

    // return codes for parsing operations (must fit in 8 bits)
    public final static int STATUS_OK = 0;
    /**
     * Parse results put the status in the low 8 bits, so status values must stay below 256.
     */
    public final static int STATUS_NOAID = 1;
    public final static int STATUS_INVALID = 2;
    public final static int STATUS_TOOSHORT = 3;
    public final static int STATUS_TOOLONG = 4;
    public final static int STATUS_NIBBLE = 5;

    String toString(int format);

    byte[] getBytes();

    /**
     * Get the RID, i.e. the first five bytes of this AID
     */
    IAID getRID();
}

package com.ibm.jz;

public final class JZSystem
{
    /**
     * Type codes for readWriteMifare: 3 reads, 5 writes.
     */
    public static final short MIFARE_PASSWORD_READ = 3;
    public static final short MIFARE_PASSWORD_WRITE = 5;

    /**
     * Reading/Writing data in Mifare Card.
     *
     * @param type
     *            MIFARE_PASSWORD_READ(3) / MIFARE_PASSWORD_WRITE(5)
     * @param buffer
     *            byte array
     * @param offset
     *            Offset value
     * @param size
     *            Size of the data to be Read/Write
     *
     * @return short
     */
    public static native short readWriteMifare(short type, byte buffer[],
            short offset, short size);
    /**
     * Private, so nothing can instantiate this holder of static members.
     */
    private JZSystem()
    {
    }
}

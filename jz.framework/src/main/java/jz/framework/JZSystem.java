/*
 * Holds short-valued mode constants and two static entry points; readWriteMifare returns 0 for any
 * arguments, and crypto returns without reading or changing its key, identifier or data buffers.
 */
package jz.framework;

public class JZSystem {
  public static final short MIFARE_PASSWORD_READ  = 3;
  public static final short MIFARE_PASSWORD_WRITE = 5;

  public static final short SEED     = 256;
  public static final short ENCRYPT  = 0;
  public static final short DECRYPT  = 1;
  public static final short MAC      = 2;
  public static final short ZERO_ICV = (short)0x80;


  /**
   * Package-private, so only code inside jz.framework can create an instance; every other member
   * is static.
   */
  JZSystem() {
  }


  public static short readWriteMifare(
    final short mode,
    final byte[] buffer,
    final short atrLenOffset,
    final short mifareBlocks
  ) {
    return 0;
  }


  public static void crypto(
    final short mode,
    final short algorithm,
    final byte[] key,
    final short keyOffset,
    final byte[] objectId,
    final short objectIdOffset,
    final byte[] buffer,
    final short bufferOffset,
    final short len
  ) {
  }
}

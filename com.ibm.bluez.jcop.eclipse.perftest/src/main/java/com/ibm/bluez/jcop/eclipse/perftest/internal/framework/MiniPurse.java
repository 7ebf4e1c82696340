/*
 * MiniPurse drives a purse-style card application through a test harness. For a numbered test,
 * execute fills a caller-supplied APDU buffer. Only the four builders that return true have a
 * completion branch, and execute is called again with complete set to read the card's response.
 * initialize must run first. Initialize Update and its completion derive a triple-DES session key
 * from both challenges and the static key, check the card cryptogram and prepare the host
 * cryptogram that External Authenticate sends. Increment and Decrement Value then MAC their
 * commands with that key, while the other tests only set header bytes, BCD samples or random data.
 */
package com.ibm.bluez.jcop.eclipse.perftest.internal.framework;

import com.ibm.util.Hex;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * MiniPurse client for perftest framework
 */
public class MiniPurse implements PerfTestClient {

  private static final byte[] AID = {
    (byte)'p',
    (byte)'e',
    (byte)'r',
    (byte)'f',
    (byte)'l',
    (byte)'e',
    (byte)'t',
    (byte)'.',
    (byte)'a',
    (byte)'p',
    (byte)'p',
  };
  
  /**
   * Test numbers; each is the cmd switched on in execute, the index of its name in TESTS and its
   * case in paramSet.
   */
  public static final int GET_BYTES     = 0;
  public static final int PUT_BYTES     = 1;
  public static final int CMD_GET_BYTES = 2;
  public static final int INIT_UPD      = 3;
  public static final int EXT_AUTH      = 4;
  public static final int INC_VAL       = 5;
  public static final int DEC_VAL       = 6;
  public static final int RAND          = 7;
  public static final int DES3_LEN      = 8;
  public static final int DES3_REP      = 9;
  public static final int MAC3_REP      = 10;
  public static final int BCD2BIN_REP   = 11;
  public static final int BIN2BCD_REP   = 12;
  public static final int ARRAYCOPY_REP = 13;
  public static final int ARRAYCOPYNA_REP = 14;
  public static final int ARRAYCOPYR_REP = 15;
  public static final int ARRAYCOPYRR_REP = 16;

  /**
   * Display names indexed by the test constants; testCount returns its length.
   */
  private static final String[] TESTS = {
    "Get bytes",
    "Put Bytes",
    "Cmd Get Bytes",
    "Initialize Update",
    "External Authenticate",
    "Increment Value",
    "Decrement Value",    
    "Randomness",
    "3DES length",
    "3DES (Repeat)",
    "MAC (Repeat)",
    "BCD2bin (Repeat)",
    "bin2BCD (Repeat)",
    "arrayCopy (Repeat)",
    "arrayCopyNonAtomic (Repeat)",
    "arrayCopy RAM (x10) (Repeat)",
    "arrayCopyNA RAM (x10) (Repeat)",    
  };
  
  
  /**
   * Sets returned by paramSet; entry 0 is read by execute as params[0] and entry 1 as params[1].
   */
  private static final int[] SIMPLE_PARAMSET = { 240, 0 };
  private static final int[] SHORT_PARAMSET = { 20, 0 };
  private static final int[] SIMPLE_REPEAT_PARAMSET = { -1, 0 };
  private static final int[] DOUBLE_REPEAT_PARAMSET = { 240, -1 };
  private static final int[] DOUBLE_PARAMSET = { 240, 240 };
   
  /**
   * staticKey and sessionKey are 24-byte triple-DES keys and ea the 8-byte host cryptogram, all
   * allocated by initialize; randomness is replaced on each initUpdate.
   */
  private byte[] staticKey;
  private byte[] sessionKey;
  private byte[] ea;
  private byte[] randomness;
  private PerfTestServer server;

  /**
   * @see com.ibm.bluez.jcop.eclipse.perftest.internal.framework.PerfTestClient#getAid()
   */
  public byte[] getAid() {
    return AID;
  }
  
  /**
   * @see com.ibm.bluez.jcop.eclipse.perftest.internal.framework.PerfTestClient#initialize(com.ibm.bluez.jcop.eclipse.perftest.internal.framework.PerfTestServer)
   */
  public void initialize(PerfTestServer s) {
    // Must precede any execute or TRACE call, since the builders write into these arrays and TRACE
    // dereferences server.
    server = s;
    staticKey = new byte[24];
    sessionKey = new byte[24];
    ea = new byte[8];    
  }
  
  
  /**
   * @see com.ibm.bluez.jcop.eclipse.perftest.internal.framework.PerfTestClient#execute(int, byte[], boolean, int[])
   */
  public boolean execute(int cmd, byte[] apdu, boolean complete, int[] params) {
    // Commands that read params[1] need an array of at least two entries; an unknown cmd throws
    // instead of returning.
    switch (cmd) {
    case GET_BYTES:
      return getBytes(apdu, params[0]);
    case PUT_BYTES:
      return putBytes(apdu, params[0]);
    case CMD_GET_BYTES:
      return cmdGetBytes(apdu, params[0], params[1]);
    case INIT_UPD:
      if (complete) {
        return completeInitUpdate(apdu);
      } else {
        return initUpdate(apdu);
      }
    case EXT_AUTH:
      if (complete) {
        return completeExtAuth(apdu);
      } else {
        return extAuth(apdu);
      }
    case INC_VAL:
      if (complete) {
        return completeIncVal(apdu);
      } else {
        return incVal(apdu, params[0]);
      }
    case DEC_VAL:
      if (complete) {
        return completeDecVal(apdu);
      } else {
        return decVal(apdu, params[0]);
      }
    case RAND:
      return repeat_op(apdu, params[0], (byte)0x80);
    case DES3_LEN:
      return repeat_op(apdu, params[0], (byte)0x82);      
    case DES3_REP:
      return repeat_op2(apdu, params[0], params[1], (byte)0x84);
    case MAC3_REP:
      return repeat_op2(apdu, params[0], params[1], (byte)0xA2);
    case BCD2BIN_REP:
      return converttobin(apdu, params[0]);
    case BIN2BCD_REP:
      return converttobcd(apdu, params[0]);
    case ARRAYCOPY_REP:
      return arraycopy(apdu, params[0], params[1], (byte)0x8A);
    case ARRAYCOPYNA_REP:
      return arraycopy(apdu, params[0], params[1], (byte)0x8C);      
    case ARRAYCOPYR_REP:
      return arraycopy(apdu, params[0], params[1], (byte)0x8E);
    case ARRAYCOPYRR_REP:
      return arraycopy(apdu, params[0], params[1], (byte)0xA0);
    default:
      throw new RuntimeException("Unknown Command");
    }
  }

  
  /**
   * @see com.ibm.bluez.jcop.eclipse.perftest.internal.framework.PerfTestClient#getTestName(int)
   */
  public String getTestName(int test) {
    // Any index outside 0 to 16, negatives included, yields null rather than an exception.
    try {
      return TESTS[test];
    } catch (ArrayIndexOutOfBoundsException e) {
      return null;
    }
  }
  
  
  /**
   * @see com.ibm.bluez.jcop.eclipse.perftest.internal.framework.PerfTestClient#paramSet(int)
   */
  public int[] paramSet(int test) {
    // Returns the shared static arrays, so a change a caller makes shows up in later calls; tests
    // 0 to 3 have no set and get null.
    switch (test) {
    case INC_VAL:
    case DEC_VAL:
    case RAND:
    case DES3_LEN:
      return SIMPLE_PARAMSET;
    case DES3_REP:
    case MAC3_REP:
    case ARRAYCOPYRR_REP:
    case ARRAYCOPYR_REP:
    case ARRAYCOPYNA_REP:
    case ARRAYCOPY_REP:
      return DOUBLE_REPEAT_PARAMSET;
    case BCD2BIN_REP:
    case BIN2BCD_REP:
      return SIMPLE_REPEAT_PARAMSET;
    default:
      return null;
    }
  }

  
  void TRACE(int level, String msg) {
    server.TRACE(level, msg);
  }
  

  /**
   * Header 90 cmd iter len len, followed by len random bytes at offset 5; iter and len are cut to
   * one byte, and with len 240 the buffer must hold 245 bytes.
   */
  boolean arraycopy(byte[] apdu, int len, int iter, byte cmd) {
    apdu[0] = (byte)0x90;
    apdu[1] = cmd;
    apdu[2] = (byte)iter;
    apdu[3] = (byte)len;
    apdu[4] = (byte)len;
    
    random(apdu, 5, len);
        
    return false;
  }
  

  /**
   * Sends the three BCD bytes 12 34 56, with P1 as the repeat count.
   */
  boolean converttobin(byte[] apdu, int iter) {
    apdu[3] = 0;
    apdu[0] = 0;
    apdu[1] = (byte)0x86;
    apdu[2] = (byte)iter;
    apdu[4] = 0x3;
    apdu[5] = 0x12;
    apdu[6] = 0x34;
    apdu[7] = 0x56;
    
    return false;
  }
  
  
  /**
   * Sends the four binary bytes 00 01 23 45, with P1 as the repeat count.
   */
  boolean converttobcd(byte[] apdu, int iter) {
    apdu[3] = 0;
    apdu[0] = 0;
    apdu[1] = (byte)0x88;
    apdu[2] = (byte)iter;
    apdu[4] = 0x4;
    apdu[5] = 0;
    apdu[6] = 1;    
    apdu[7] = 0x23;
    apdu[8] = 0x45;
    
    return false;
  }
  
  
  
  /**
   * Header only: P1 carries len cut to a byte and Lc is zero, so no data follows.
   */
  boolean repeat_op(byte[] apdu, int len, byte cmd) {
    apdu[1] = cmd;
    apdu[4] = 0;
    apdu[0] = 0;
    apdu[3] = 0;
    apdu[2] = (byte)len;
    
    return false;
  }

  
  /**
   * Like repeat_op, with iter in P2.
   */
  boolean repeat_op2(byte[] apdu, int len, int iter, byte cmd) {
    apdu[1] = cmd;
    apdu[4] = 0;
    apdu[0] = 0;
    apdu[2] = (byte)len;
    apdu[3] = (byte)iter;
    
    return false;
  }
  
  
  /**
   * Only CLA and INS are set; the other header bytes keep whatever the buffer held.
   */
  boolean getBytes(byte[] apdu, int bytecount) {
    apdu[0] = 0x00;
    apdu[1] = 4;

    return false;
  }
  
  boolean putBytes(byte[] apdu, int bytecount) {
    apdu[0] = 0x00;
    apdu[1] = 2;
    
    apdu[4] = (byte)bytecount;
    
    return false;
  }

  
  boolean cmdGetBytes(byte[] apdu, int cmdlen, int resplen) {
    apdu[0] = 0x00;
    apdu[1] = 6;
    apdu[4] = (byte)cmdlen; 
    
    // resplen is split big-endian over P1 and P2, so 300 gives 01 2C.
    apdu[2] = (byte)(resplen >> 8);
    apdu[3] = (byte)resplen;
    
    return false;
  }

  
  /**
   * Builds 00 16 00 00 with Lc 28: data byte 5 is zero, bytes 6 to 8 hold the value, 9 to 24 are
   * random and 25 to 32 hold the MAC.
   */
  boolean incVal(byte[] apdu, int value) {

    random(apdu, 9, 16);
    apdu[5] = 0;
    
    apdu[3] = 0;  // mac on "0000" REF
    apdu[2] = 0;
    apdu[0] = 0;
    apdu[1] = 0x16;
    apdu[4] = 28;
    
  
    // Only the low 24 bits survive, so 240 gives 00 00 F0.
    apdu[6] = (byte)(value >> 16);
    apdu[7] = (byte)(value >> 8);
    apdu[8] = (byte)value;
    
    
    byte[] icv = new byte[8];
    
    // CBC over apdu[1..24], INS through the last random byte, under sessionKey; the final cipher
    // block left in icv is the MAC, so completeInitUpdate must have run.
    des(sessionKey, icv, apdu, 1, 24, null, 0);
    
    System.arraycopy(icv, 0, apdu, 25, 8);
    
    return true;
  }


  /**
   * Same layout as incVal with INS 0x18, except bytes 6 to 21 are random and 22 to 24 hold the
   * value as six BCD digits.
   */
  boolean decVal(byte[] apdu, int value) {

    // The random bytes go in first because the zero at byte 5 and the BCD digits at 22 overwrite
    // parts of this range.
    random(apdu, 5, 17);
    apdu[5] = 0;
    
    apdu[3] = 0;  // mac on "0000" REF
    apdu[2] = 0;
    apdu[0] = 0;
    apdu[1] = 0x18;
    apdu[4] = 28;
    
    byte[] bin = new byte[4];

    // Just use the last 3 bytes
    bin[1] = (byte)(value >> 16);
    bin[2] = (byte)(value >> 8);
    bin[3] = (byte)value;
    
    // converttobcd reads bin[1..3], so 240 becomes 00 02 40.
    converttobcd(bin, 0, apdu, 22);
    
    byte[] icv = new byte[8];
    
    des(sessionKey, icv, apdu, 1, 24, null, 0);
    
    System.arraycopy(icv, 0, apdu, 25, 8);
    
    return true;
  }
  
  
  boolean completeIncVal(byte[] apdu) {
    
    TRACE(2, "New val = " + Hex.toString(apdu, 0, 4));

    return false;
  }
  
  
  boolean completeDecVal(byte[] apdu) {
    
    TRACE(2, "New val = " + Hex.toString(apdu, 0, 4));

    return false;
  }
  
  
  
  /**
   * Builds 00 12 00 00 with Lc 8, carrying the first eight bytes of randomness as the host
   * challenge, which completeInitUpdate later reuses.
   */
  boolean initUpdate(byte[] apdu) {
    randomness = new byte[16];
    randomness[5] = 17;
    
    apdu[3] = 0;  // mac on "0000" REF
    apdu[2] = 0;
    apdu[0] = 0;
    apdu[1] = 0x12;
    apdu[4] = 8;
    
    System.arraycopy(randomness, 0, apdu, 5, 8);
    
    return true;
  }
  
  
  boolean completeInitUpdate(byte[] apdu) {
    
    
    // ICC for session key generation
    System.arraycopy(apdu, 0, randomness, 8, 8);
    
    
    // The response must hold the card challenge in bytes 0 to 7 and the card cryptogram in 8 to
    // 15. ECB-encrypting both challenges under staticKey gives the first 16 session key bytes.
    des(staticKey, null, randomness, 0, 16, sessionKey, 0);
    
    // Copying the first 8 key bytes to 16..23 makes the key K1 K2 K1, a two-key triple-DES key.
    System.arraycopy(sessionKey, 0, sessionKey, 16, 8);
    
    // Uses apdu[50..57] as scratch for the expected card cryptogram, so the buffer needs at least
    // 58 bytes.
    des(sessionKey, null, randomness, 0, 8, apdu, 50);
    
    // A mismatch throws after sessionKey is already overwritten but before ea changes.
    for(int i = 0; i < 8; i++) {
      if (apdu[50+i] != apdu[8+i]) {
        throw new RuntimeException("Card authentication failure");
      }
    }
    
    // Encrypting the card challenge gives the host cryptogram that extAuth sends.
    des(sessionKey, null, apdu, 0, 8, ea, 0); // Already randomised
    
    return false;
    
  }
  
  /**
   * Sends 00 14 with Lc 8 and ea as data; P1 and P2 keep the buffer's earlier contents.
   */
  boolean extAuth(byte[] apdu) {
    apdu[0] = 0;
    System.arraycopy(ea, 0, apdu, 5, 8);
    apdu[1] = 0x14;
    apdu[4] = 8;
    
    return true;
  }
  
  /**
   * Logs three response bytes at trace level 1.
   */
  boolean completeExtAuth(byte[] apdu) {
    
    TRACE(1, "Current Value: " + Hex.toString(apdu, 0, 3));

    return false;
  }
  

  
  // Basic numeric helpers
  private static void addbinary(byte[] sum, short sumOff, byte[] first, short firstOff, byte[]second, short secondOff) {

    // Adds two four-byte big-endian numbers from the last byte up, carrying in val; a carry out of
    // byte 0 is lost. 00 00 00 FF plus 00 00 00 01 gives 00 00 01 00.
    short val = 0;
    short len = 3;
    do {
      val += (short)((first[(short)(len + firstOff)] & 0xff) + (second[(short)(len + secondOff)] & 0xff));
      sum[(short)(len + sumOff)] = (byte)val;
      val >>= 8;
    } while(--len >= 0);
    
  }
  
  // Converts a buffer as numeric bcd to numeric binary
  void converttobinary(byte[] bcd, byte[] binary) {
    
    // Reads six BCD digits from bcd[0..2], low nibble first. Since 10^i is 2^i times 5^i, each
    // step adds digit times 5^i to val, emits val's low bit as bit i and halves val; the rest
    // gives bits 6 and up. binary[3] must start at zero because it is ORed into. 00 00 12 yields
    // 12.
    short val = 0;
    short len = 2;
    short mult = 1;
    short rotate = 0;
    short down = 0;
    do {
      val += (short)(((bcd[len] >> down) & 0xf) * mult);
      binary[3] |= ((val & 1) << rotate);
      rotate++;
      mult *= 5;
      val >>= 1;
      if (down == 4) {
        down = 0;
        len--;
      } else {
        down = 4;
      }
    } while (len >= 0);

    binary[3] |= (byte)((val & 3) << 6);
    binary[2] = (byte)(val >> 2);
    binary[1] = (byte)(val >> 10);
  }
  
  
  // Adds value to the bcd digit at position off (counted from the right)
  static void addbcd(byte[] bcd, int bcdoff, short off, short value) {

    // off becomes a digit index from the left, 0 to 5, where even indexes are high nibbles. Each
    // pass adds value's units digit plus carry and moves one digit left, dropping any carry past
    // the leftmost digit. Adding 12 at off 1 to 00 00 00 gives 00 01 20.
    off = (short)(5 - off);
    boolean upper;
    do {
      upper = (off % 2 == 0);
      short added = (short)(((bcd[bcdoff + off/2] >> (upper ? 4 : 0)) & 0xF) + 
          (short)(value % 10));
      short addmod = (short)(added % 10);
      if (upper) {
        bcd[bcdoff + off/2] = (byte)((addmod << 4) | (bcd[bcdoff + off/2] & 0x0F));
      } else {
        bcd[bcdoff + off/2] = (byte)((bcd[bcdoff + off/2] & 0xF0) | addmod);
      }
      value = (short)((short)(value / 10) + (short)(added / 10));
    } while(--off >= 0);
  }

  
  // Converts an int binary to numeric bcd
  void converttobcd(byte[] binary, int binoff, byte[] bcd, int bcdoff) {

    // Cleared first because addbcd only adds into these bytes.
    bcd[bcdoff] = 0;
    bcd[bcdoff + 1] = 0;
    bcd[bcdoff + 2] = 0;
    
    // Binary is hardcoded as an int
    short val;
    short t;

    // Each nibble's weight 16^k is split into decimal parts at higher digits, with units collected
    // in val: 256 is 100+120+36 and 65536 is 10000+24000+21600+8640+1296. Only the low 20 bits are
    // read. For 0xF0 this adds 150 and leaves 90, giving 240.
    val = (short)(binary[binoff + 3] & 0xf);
    addbcd(bcd, bcdoff, (short)1, t = (short)((binary[binoff + 3] >> 4) & 0xf));
    val += (short)(6*t);
    addbcd(bcd, bcdoff, (short)2, t = (short)(binary[binoff + 2] & 0xf));     
    addbcd(bcd, bcdoff, (short)1, (short)(12*t));    
    val += (36*t);
    addbcd(bcd, bcdoff, (short)3, t = (short)(binary[binoff + 2] >> 4 & 0xf));     
    addbcd(bcd, bcdoff, (short)2, (short)(18*t));    
    addbcd(bcd, bcdoff, (short)1, (short)(108*t));    
    val += (216*t);
    addbcd(bcd, bcdoff, (short)4, t = (short)(binary[binoff + 1] & 0xf));      
    addbcd(bcd, bcdoff, (short)3, (short)(24*t));          
    addbcd(bcd, bcdoff, (short)2, (short)(216*t));    
    addbcd(bcd, bcdoff, (short)1, (short)(864*t));    
    val += (1296*t);
    // val is at most 15 times 1555, which is 23325, so it fits a short.
    addbcd(bcd, bcdoff, (short)0, val);            
  }

  
  
  /**
   * Triple DES encryption. If icv != null, CBC and the last block is written to icv;
   * if icv == null, ECB and the result is written to dest.
   */
  private void des(byte[] key, byte[] icv, byte[] src, int srcOff, int len, byte[] dest, int destOff) {
    // Any exception is printed and swallowed, leaving dest or icv unchanged.
    try {
      DESedeKeySpec desKeySpec = new DESedeKeySpec(key);
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESEDE");
      SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
      Cipher cipher;
      if (icv == null) {
        cipher = Cipher.getInstance("DESEDE");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
      } else {
        // NoPadding needs len to be a multiple of 8; the IV is always a zero block.
        cipher = Cipher.getInstance("DESEDE/CBC/NoPadding");
        IvParameterSpec ivs = new IvParameterSpec(new byte[8]);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivs);
      }

      // The output can be longer than len when the cipher pads, so ECB copies only len bytes.
      byte[] output = new byte[cipher.getOutputSize(len)];
      cipher.doFinal(src, srcOff, len, output, 0);
      
      if (icv == null) {
        System.arraycopy(output, 0, dest, destOff, len);
      } else {
        System.arraycopy(output, output.length - 8, icv, 0 , 8);
      }
      
    } catch (NoSuchAlgorithmException ne) {
      System.out.println("Didn't find DES crypto. Get JDK 1.4.x.: " + ne);
    } catch (Exception e) {
      System.out.println("DES failed with exception " + e);
      e.printStackTrace();
    }
  }


  /**
   * Sets len bytes of target on offset off to random data
   */
  private void random(byte[] target, int off, int len) {
    try {
      // A new generator is made per call; a missing algorithm or provider zero-fills the range
      // instead.
      SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "SUN");
      byte[] bytes = new byte[len];
      random.nextBytes(bytes);
      System.arraycopy(bytes, 0, target, off, len);
    } catch (NoSuchAlgorithmException ne) {
      System.out.println("Algorithm missing. Using '00' for randomness");
      
      while (len > 0) {
        target[off + (--len)] = 0;
      }   
    } catch (NoSuchProviderException ns) {
      System.out.println("Provider missing. Using '00' for randomness");
      
      while (len > 0) {
        target[off + (--len)] = 0;
      }        
    }
  }


  public int testCount() {
    return TESTS.length;
  }

}

package visa.openplatform;

import javacard.framework.APDU;

/**
 * This class provides the Open Platform system methods to applets
 * 
 * This class is not instantiable outside its package 
 */ 
public final class OPSystem 
{
	// Open Platform Card and Application States 
	public static final byte APPLET_INSTALLED    = (byte) 0x03;
	/**
	 * Each applet state up to PERSONALIZED keeps the previous state's bits and adds one (0x03,
	 * 0x07, 0x0F), so a mask test for SELECTABLE also matches PERSONALIZED.
	 */
	public static final byte APPLET_SELECTABLE   = (byte) 0x07;
	public static final byte APPLET_PERSONALIZED = (byte) 0x0F;
	/**
	 * As a signed byte 0xFF is -1, so ordered comparisons rank LOCKED below INSTALLED, while
	 * BLOCKED at 0x7F is the largest positive byte.
	 */
	public static final byte APPLET_LOCKED       = (byte) 0xFF;
	public static final byte APPLET_BLOCKED       = (byte) 0x7F;
	
	/**
	 * PACKAGE_LOADED and CARD_OP_READY share 0x01, and card states reuse applet values
	 * (INITIALIZED equals SELECTABLE, CARD_SECURED equals PERSONALIZED), so a state byte means
	 * something only alongside the getter that returned it.
	 */
	public static final byte PACKAGE_LOADED     = (byte) 0x01;
	public static final byte CARD_OP_READY      = (byte) 0x01;
	public static final byte INITIALIZED        = (byte) 0x07;
	public static final byte CARD_SECURED       = (byte) 0x0F;
	public static final byte CARD_LOCKED        = (byte) 0x7F;

	
	/**
	* returns the Card Manager state directly from OS to all Applets 
	* @return Card Manager state 
	*/
	public static byte getCardManagerState() { return (byte)0x00; }
	
	/**
	* returns the current Card Content State directly from OS to all Applets 
	* @return Card Content state
	*/
	public static byte getCardContentState() { return (byte)0x00; }
	
	/**
	* gets the data from CPLC
	*/
	public static void getCPLCData(APDU apdu, short p1, short p2, short p3) {}
	
	/**
	* returns the number of tries remaining 
	* @return number of tries remaining 
	*/
	public static byte getTriesRemaining() { return (byte)0x00; }
	
	/**
	* returns a unique Security Domain 
	* @return instance of a class implementing the Security Domain interface 
	*/
	public static ProviderSecurityDomain getSecurityDomain() { return null; }
	
	/**
	* set the Card Content state 
	* @param p new Card Content state 
	*/
	public static boolean setCardContentState(byte p) { return false; } 
	
	/**
	* set the Card Manager State to Card Manager Locked 
	*/
	public static boolean lockCardManager() { return false; }
	
	/**
	* set the Card Manager State to Card_Terminated 
	*/
	public static boolean terminateCardManager() { return false; }
	
	/**
	* store the PIN in the specific PIN entry object 
	* @param apdu
	* @param Optr
	*/
	public static boolean setPin(APDU apdu, short Optr) { return false; }
	
	/**
	* verify the PIN 
	* @param apdu
	* @param Optr
	*/
	public static boolean verifyPin(APDU apdu, short Optr) { return false; }
	
	/**
	* set the ATR historical bytes 
	* @param keyBits
	* @param offset
	* @param length
	*/
	public static boolean setATRHistBytes(byte[] keyBits, short offset, byte length) { return false; }
	
	/** 
	* OPSystem constructor declaration
	*/
	OPSystem() {};
	
	
	public boolean equals(Object p) { return false; }
}

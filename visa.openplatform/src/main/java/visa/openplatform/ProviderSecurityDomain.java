package visa.openplatform;

import javacard.framework.APDU;
import javacard.framework.Shareable;

/**
 * This is an interface of Security Domain that manages the secure channel, used for key management.
 */ 
public interface ProviderSecurityDomain extends Shareable {
	/**
	* opens a secure channel to this security domain.
	* @param apdu 
	* @return session info data 
	*/ 
	public byte openSecureChannel(APDU apdu);
	
	/**
	* closes the secure channel to this security domain. 
	* @param kidkna 
	*/ 
	public void closeSecureChannel(byte kidkna);
	
	/**
	* decrypts and verifies a key.
	* @param kid key index 
	* @param apdu 
	* @param OFFSET 
	* @return decryption status 
	*/ 
	public boolean decryptVerifyKey(byte kid, APDU apdu, short OFFSET);
	
	/**
	* unwraps a command 
	* @param kidkna
	* @param apdu 
	*/ 
	public void unwrap(byte kidkna, APDU apdu);
	
	/**
	* used to verify the external authentication.
	* @param kidkna
	* @param apdu
	*/
	public void verifyExternalAuthenticate(byte kidkna, APDU apdu);
	
}

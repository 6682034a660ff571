/*
 * Builds an X.509 KeyUsage extension for a public key, choosing bits from whether the certificate
 * belongs to a CA and from the key's algorithm name. genKeyUsageExtension hands off to the CA
 * builder or the end-user builder. Each builder starts from an all-false bit array and turns on
 * named bits through KeyUsageExtension.set. The class holds no state and only its static methods
 * are used.
 */
package by.peltelin.crypto.cert;

import java.io.IOException;
import java.security.PublicKey;

import sun.security.x509.KeyUsageExtension;

/**
 *  This class create proper KeyUsageExtension extension
 *  depending on certificate attributes.
 *  <p>
 */

class KeyUsageExtensionGenerate {
	
	/**
	 * Nine matches the number of KeyUsage bits defined by X.509, digitalSignature through
	 * decipherOnly, so the starting array covers every bit with false.
	 */
	private static final int KEY_USAGE_EXTENSION_SIZE = 9;
	
    /**
     * Private so no instances can be made; callers use the static methods.
     */
    private KeyUsageExtensionGenerate() {
    }
	
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Clone not supported for KeyUsageExtensionNmc");
    }
    
    /**
     *  Generated KeyUsageExtension in accordance with reqested format. 
     *  
     *  @param publicKey to find keyUsage 
     *  @param ca flag, if ca then CA else final user
     */  
    public static KeyUsageExtension genKeyUsageExtension(PublicKey publicKey, boolean ca)
														 throws IOException {
    	if (ca)
   	    	return genKeyUsageExtensionCA(publicKey);
		else
			return genKeyUsageExtensionFinalUser(publicKey);
		
    }

	/**
	 *  Generated KeyUsageExtension for CA
	 *  
	 *  @param publicKey to find keyUsage
	 */  
	public static KeyUsageExtension genKeyUsageExtensionCA(PublicKey publicKey)	throws IOException {

		String keyAlgorithm;
		boolean[] keyUsageDefault;
		KeyUsageExtension keyUsageExt;
		
		keyAlgorithm = publicKey.getAlgorithm();
		// Both paths set the same two bits, keyCertSign and cRLSign, so a CA key of any algorithm
		// gets that result.
		if (keyAlgorithm.equals("Bds") || keyAlgorithm.equals("BdsPro")) {
			keyUsageDefault = new boolean[KEY_USAGE_EXTENSION_SIZE];
			keyUsageExt = new KeyUsageExtension(keyUsageDefault);
			keyUsageExt.set(KeyUsageExtension.KEY_CERTSIGN, new Boolean(true));
			keyUsageExt.set(KeyUsageExtension.CRL_SIGN, new Boolean(true));
			return keyUsageExt;
		}
		keyUsageDefault = new boolean[KEY_USAGE_EXTENSION_SIZE];
		keyUsageExt = new KeyUsageExtension(keyUsageDefault);
		keyUsageExt.set(KeyUsageExtension.KEY_CERTSIGN, new Boolean(true));
		keyUsageExt.set(KeyUsageExtension.CRL_SIGN, new Boolean(true));
		return keyUsageExt;
	}	
	
	/**
	 *  Generated KeyUsageExtension for final User
	 *  
	 *  @param publicKey to find keyUsage 
	 */
	public static KeyUsageExtension genKeyUsageExtensionFinalUser(PublicKey publicKey) throws IOException {
		
		String keyAlgorithm;
		boolean[] keyUsageDefault;
		KeyUsageExtension keyUsageExt;
		
		keyAlgorithm = publicKey.getAlgorithm();
		// Names are matched exactly and case-sensitively; for example "Bdh" yields keyEncipherment
		// and keyAgreement and nothing else.
		if (keyAlgorithm.equals("Bdh")) {
			keyUsageDefault = new boolean[KEY_USAGE_EXTENSION_SIZE];
			keyUsageExt = new KeyUsageExtension(keyUsageDefault);
			keyUsageExt.set(KeyUsageExtension.KEY_ENCIPHERMENT, new Boolean(true));
			keyUsageExt.set(KeyUsageExtension.KEY_AGREEMENT, new Boolean(true));
			return keyUsageExt;
		} 
		else if (keyAlgorithm.equals("Bds") || keyAlgorithm.equals("BdsPro")) {
			keyUsageDefault = new boolean[KEY_USAGE_EXTENSION_SIZE];
			keyUsageExt = new KeyUsageExtension(keyUsageDefault);
			keyUsageExt.set(KeyUsageExtension.DIGITAL_SIGNATURE, new Boolean(true));
			return keyUsageExt;
		}
		else if (keyAlgorithm.equals("Bdh") || keyAlgorithm.equals("BdsProBdh")) {
			keyUsageDefault = new boolean[KEY_USAGE_EXTENSION_SIZE];
			keyUsageExt = new KeyUsageExtension(keyUsageDefault);
			keyUsageExt.set(KeyUsageExtension.DIGITAL_SIGNATURE, new Boolean(true));
			keyUsageExt.set(KeyUsageExtension.KEY_ENCIPHERMENT, new Boolean(true));
			keyUsageExt.set(KeyUsageExtension.KEY_AGREEMENT, new Boolean(true));
			return keyUsageExt;
		}
		// Any other algorithm name gives null rather than an extension, so callers must handle a
		// missing KeyUsage.
		return null;
	}
}

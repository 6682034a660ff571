/*
 * Exposes belt-hash on the token under the AvBelT name; it asks for the same CKM_BELT_HASH
 * mechanism as MessageDigestBelT and takes no mechanism parameter.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.MessageDigestAbstr;
import by.peltelin.crypto.provider.MessageDigestParameterSpec;
import by.peltelin.crypto.provider.Pkcs11MessageDigestIntf;
import by.peltelin.crypto.provider.Pkcs11SlotIntf;

import java.security.InvalidAlgorithmParameterException;

/**
 * belt-hash under the vendor OID computed on the token.
 */
public class MessageDigestAvBelT extends MessageDigestAbstr implements BignExtensions, Pkcs11MessageDigestIntf, Pkcs11SlotIntf {

	private static final String ALGORITHM_NAME = "AvBelT";

	public MessageDigestAvBelT() {
		super(ALGORITHM_NAME);
	}

	/**
	 * Only null is accepted. Any parameter spec is rejected.
	 */
	public synchronized void setParameter(MessageDigestParameterSpec param) throws InvalidAlgorithmParameterException {
		// Any spec is an error, whatever its type; the exception leaves the current inner
		// parameter unchanged.
		if (param != null) {
			throw new InvalidAlgorithmParameterException("No algorithm parameters supported.");
		}
		// Null is the only accepted value and is passed on as is.
		setParameterInner(null);
	}

	public long getMechanism() {
		return CKM_BELT_HASH;
	}
}

/*
 * Names the GOSTR3411_12_512 digest for the shared digest base class and supports no parameters:
 * setParameter throws on any non-null spec and clears the parameters on null.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.MessageDigestAbstr;
import by.peltelin.crypto.provider.MessageDigestParameterSpec;
import by.peltelin.crypto.provider.Pkcs11MessageDigestIntf;
import by.peltelin.crypto.provider.Pkcs11SlotIntf;

import java.security.InvalidAlgorithmParameterException;

public class MessageDigestGOSTR3411_12_512 extends MessageDigestAbstr implements BignExtensions,
		Pkcs11MessageDigestIntf, Pkcs11SlotIntf {

	private static final String ALGORITHM_NAME = "GOSTR3411_12_512";

	public MessageDigestGOSTR3411_12_512() {
		super(ALGORITHM_NAME);
	}

	/**
	 * Synchronized like the rest of the parameter handling; null is the only accepted value and
	 * resets the inner parameter to null.
	 */
	public synchronized void setParameter(MessageDigestParameterSpec param) throws InvalidAlgorithmParameterException {
		if (param != null) {
			throw new InvalidAlgorithmParameterException("No algorithm parameters supported.");
		} else {
			setParameterInner(null);
		}
	}

	/**
	 * Fixed mechanism value reported through Pkcs11MessageDigestIntf for this digest.
	 */
	public long getMechanism() {
		return -734916589L;
	}

}

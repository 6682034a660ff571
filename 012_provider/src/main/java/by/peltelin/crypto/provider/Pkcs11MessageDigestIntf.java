package by.peltelin.crypto.provider;

import java.security.InvalidAlgorithmParameterException;

/**
 * Message digest of the PKCS#11 providers that takes parameters.
 */
public interface Pkcs11MessageDigestIntf {

	public void setParameter(MessageDigestParameterSpec param) throws InvalidAlgorithmParameterException;
}

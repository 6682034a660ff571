package by.peltelin.crypto.pkcs11.provider;

import java.security.NoSuchAlgorithmException;

import sun.security.util.ObjectIdentifier;

/**
 * Creates the empty public key object for a key algorithm OID; the caller fills it from the
 * encoded key.
 */
public interface PublicKeyFactory {

	public PublicKeyAbstr create(ObjectIdentifier algorithmOid) throws NoSuchAlgorithmException;
}

package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.Pkcs11SessionObject;

/**
 * Key that already has a handle on the token for the current session, so it is not searched by
 * template.
 */
public interface Pkcs11SessionKey {

	public Pkcs11SessionObject getPkcs11SessionObject();
}

package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.Pkcs11SessionObject;
import by.peltelin.crypto.provider.Destroyable;

import java.security.PrivateKey;

/**
 * Private ephemeral BDH key: a session object on the token, known by its handle only.
 */
public class PrivateKeyBdhEphemer extends Pkcs11SessionObject implements PrivateKey, Destroyable {

	private static final long serialVersionUID = 3383707127950317146L;

	public PrivateKeyBdhEphemer() {
	}

	public String getAlgorithm() {
		return "BdhEphemer";
	}

	public String getFormat() {
		return null;
	}

	/**
	 * The key value stays on the token.
	 */
	public byte[] getEncoded() {
		return null;
	}
}

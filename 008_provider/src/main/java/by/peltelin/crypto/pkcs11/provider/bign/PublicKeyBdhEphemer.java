package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.Pkcs11SessionObject;
import by.peltelin.crypto.provider.Destroyable;

import java.security.PublicKey;

/**
 * Public ephemeral BDH key: a session object on the token, known by its handle only.
 */
public class PublicKeyBdhEphemer extends Pkcs11SessionObject implements PublicKey, Destroyable {

	private static final long serialVersionUID = -5169405702932003393L;

	public PublicKeyBdhEphemer() {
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

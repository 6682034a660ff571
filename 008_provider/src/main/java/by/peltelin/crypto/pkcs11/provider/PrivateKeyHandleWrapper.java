package by.peltelin.crypto.pkcs11.provider;

/**
 * A private key together with the handle of its object on the token.
 */
public class PrivateKeyHandleWrapper {

	private final long handle;

	private final PrivateKeyAbstr privateKey;

	public PrivateKeyHandleWrapper(long handle, PrivateKeyAbstr privateKey) {
		this.handle = handle;
		this.privateKey = privateKey;
	}

	public long getHandle() {
		return handle;
	}

	public PrivateKeyAbstr getPrivateKey() {
		return privateKey;
	}
}

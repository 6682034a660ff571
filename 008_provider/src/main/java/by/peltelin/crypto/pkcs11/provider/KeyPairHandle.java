package by.peltelin.crypto.pkcs11.provider;

/**
 * Handles returned by C_GenerateKeyPair: public key first, private key second.
 */
public class KeyPairHandle {

	private final long publicKey;

	private final long privateKey;

	public KeyPairHandle(long[] handles) {
		this.publicKey = handles[0];
		this.privateKey = handles[1];
	}

	public long getPublicKey() {
		return publicKey;
	}

	public long getPrivateKey() {
		return privateKey;
	}
}

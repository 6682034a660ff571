package by.peltelin.crypto.pkcs11.provider.bign;

/**
 * Key transport with bign (STB 34.101.45 bign-keytransport) to a Bign public key.
 */
public abstract class CipherBignWrap extends CipherBDHWrap {

	@Override
	protected int getMechanism() {
		return CKM_BIGN_KEY_WRAP;
	}

	@Override
	protected boolean isTransportKeyType(long keyType) {
		return keyType == CKK_BIGN;
	}
}

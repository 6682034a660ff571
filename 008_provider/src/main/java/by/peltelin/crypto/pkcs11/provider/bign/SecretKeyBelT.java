/*
 * Names a belt secret key on a token by virtual slot and CKA_ID, adding to the shared secret-key
 * base only the name and the key type CKK_BELT.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.SecretKeyAbstr;

/**
 * belt secret key on a token (CKK_BELT).
 */
public class SecretKeyBelT extends SecretKeyAbstr implements BignExtensions {

	private static final long serialVersionUID = 5049125744640385391L;

	public SecretKeyBelT(long virtualSlotId, byte[] id) {
		super(virtualSlotId, id);
	}

	public String getAlgorithm() {
		return "BelT";
	}

	public long getCkKeyType() {
		return CKK_BELT;
	}
}

package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.SecretKeyAbstr;

/**
 * Generic secret key on a token (CKK_GENERIC_SECRET), as HMAC keys.
 */
public class SecretKeyGeneric extends SecretKeyAbstr implements BignExtensions {

	private static final long serialVersionUID = 6305262130521372437L;

	public SecretKeyGeneric(long virtualSlotId, byte[] id) {
		super(virtualSlotId, id);
	}

	public String getAlgorithm() {
		return "Generic";
	}

	public long getCkKeyType() {
		return CKK_GENERIC_SECRET;
	}
}

package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.SecretKeyAbstr;

/**
 * Generic secret key on a token (CKK_GENERIC_SECRET), the key of HMAC.
 */
public class SecretKeyGeneric extends SecretKeyAbstr {

	private static final long serialVersionUID = -8969606713985585441L;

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

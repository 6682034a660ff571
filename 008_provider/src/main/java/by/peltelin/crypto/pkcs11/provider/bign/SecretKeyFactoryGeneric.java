package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.SecretKeyAbstr;

import javax.crypto.SecretKey;

/**
 * Secret key factory for generic secret keys (HMAC keys) on a PKCS#11 token; works as the belt
 * key factory with the generic key type.
 */
public abstract class SecretKeyFactoryGeneric extends SecretKeyFactoryBelT {

	@Override
	protected long getKeyType() {
		return CKK_GENERIC_SECRET;
	}

	@Override
	protected SecretKeyAbstr createSecretKey(long virtualSlotId, byte[] id) {
		return new SecretKeyGeneric(virtualSlotId, id);
	}

	@Override
	protected boolean isFactoryKey(SecretKey secretKey) {
		return secretKey instanceof SecretKeyGeneric;
	}
}

package by.peltelin.crypto.pkcs11.provider.bign;

import javax.crypto.SecretKey;

/**
 * Generator of GOST 28147-89 secret keys on the token. The providers register a subclass that
 * names the provider.
 */
public abstract class KeyGeneratorGOST_28147_89 extends AbstractBignKeyGenerator {

	@Override
	protected int getMechanism() {
		return CKM_GOST_28147_89_KEY_GEN;
	}

	@Override
	protected int getKeyType() {
		return CKK_GOST_28147_89;
	}

	@Override
	protected SecretKey createSecretKey(long virtualSlotId, byte[] keyIdentifier) {
		return new SecretKeyGOST_28147_89(virtualSlotId, keyIdentifier);
	}
}

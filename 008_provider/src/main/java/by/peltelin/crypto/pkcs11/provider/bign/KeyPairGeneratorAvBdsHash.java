package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.PublicKeyAbstr;

import sun.security.util.ObjectIdentifier;

/**
 * Bds-with-hash (vendor OID) key pair generator: the key pair is generated on the token with the parameter set named by
 * the {@link by.peltelin.crypto.provider.KeyPairGenParameterImpl} spec.
 */
public class KeyPairGeneratorAvBdsHash extends KeyPairGeneratorBdsHash {

	private static final String ALGORITHM_NAME = "AvBdsHash";

	public KeyPairGeneratorAvBdsHash() {
		super(ALGORITHM_NAME);
	}

	@Override
	protected PublicKeyAbstr createPublicKey(byte[] keyValue, ObjectIdentifier paramSetOid, byte[] keyIdentifier) {
		PublicKeyAvBdsHash result = new PublicKeyAvBdsHash(getVirtualSlotId());
		result.initParameters(paramSetOid);
		result.setValue(keyValue);
		result.setId(keyIdentifier);
		return result;
	}
}

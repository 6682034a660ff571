package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.PublicKeyAbstr;

import sun.security.util.ObjectIdentifier;

/**
 * Compound Bds (vendor OID) key pair generator: the key pair is generated on the token with the parameter set named by
 * the {@link by.peltelin.crypto.provider.KeyPairGenParameterImpl} spec.
 */
public class KeyPairGeneratorAvCompoundBds extends KeyPairGeneratorCompoundBds {

	private static final String ALGORITHM_NAME = "AvCompoundBds";

	public KeyPairGeneratorAvCompoundBds() {
		super(ALGORITHM_NAME);
	}

	@Override
	protected PublicKeyAbstr createPublicKey(byte[] keyValue, ObjectIdentifier paramSetOid, byte[] keyIdentifier) {
		PublicKeyAvCompoundBds result = new PublicKeyAvCompoundBds(getVirtualSlotId());
		result.initParameters(paramSetOid);
		result.setValue(keyValue);
		result.setId(keyIdentifier);
		return result;
	}
}

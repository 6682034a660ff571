/*
 * Supplies the compound Bds mechanism and key type to AbstractBignKeyPairGenerator and wraps a
 * generated pair as PublicKeyCompoundBds and PrivateKeyAvCompoundBds.
 * KeyPairGeneratorAvCompoundBds keeps the mechanism, key type and private key factory through the
 * protected constructor but builds a PublicKeyAvCompoundBds instead.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.PublicKeyAbstr;

import sun.security.util.ObjectIdentifier;

/**
 * Compound Bds (STB 1176.2) key pair generator: the key pair is generated on the token with the parameter set named by
 * the {@link by.peltelin.crypto.provider.KeyPairGenParameterImpl} spec.
 */
public class KeyPairGeneratorCompoundBds extends AbstractBignKeyPairGenerator {

	private static final String ALGORITHM_NAME = "CompoundBds";

	public KeyPairGeneratorCompoundBds() {
		this(ALGORITHM_NAME);
	}

	protected KeyPairGeneratorCompoundBds(String algorithmName) {
		super(algorithmName);
	}

	@Override
	protected PublicKeyAbstr createPublicKey(byte[] keyValue, ObjectIdentifier paramSetOid, byte[] keyIdentifier) {
		PublicKeyCompoundBds result = new PublicKeyCompoundBds(getVirtualSlotId());
		result.initParameters(paramSetOid);
		result.setValue(keyValue);
		result.setId(keyIdentifier);
		return result;
	}

	@Override
	protected PrivateKeyAbstr createPrivateKey(ObjectIdentifier paramSetOid, byte[] keyIdentifier) {
		// Only the slot and identifier reach the private key; the parameter set stays with the
		// public key.
		return new PrivateKeyAvCompoundBds(getVirtualSlotId(), keyIdentifier);
	}

	@Override
	public int getKeyType() {
		return CKK_COMPOUND_BDS;
	}

	@Override
	public int getMechanism() {
		return CKM_COMPOUND_BDS_KEY_PAIR_GEN;
	}
}

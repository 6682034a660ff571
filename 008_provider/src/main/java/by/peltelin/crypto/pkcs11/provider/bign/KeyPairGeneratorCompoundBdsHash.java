/*
 * Supplies the compound Bds-with-hash mechanism and key type to AbstractBignKeyPairGenerator and
 * wraps a generated pair as PublicKeyCompoundBdsHash and PrivateKeyAvCompoundBdsHash.
 * KeyPairGeneratorAvCompoundBdsHash keeps the mechanism, key type and private key factory through
 * the protected constructor and overrides only the public key factory.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.PublicKeyAbstr;

import sun.security.util.ObjectIdentifier;

/**
 * Compound Bds-with-hash (STB 1176.2) key pair generator: the key pair is generated on the token with the parameter set named by
 * the {@link by.peltelin.crypto.provider.KeyPairGenParameterImpl} spec.
 */
public class KeyPairGeneratorCompoundBdsHash extends AbstractBignKeyPairGenerator {

	private static final String ALGORITHM_NAME = "CompoundBdsHash";

	public KeyPairGeneratorCompoundBdsHash() {
		this(ALGORITHM_NAME);
	}

	protected KeyPairGeneratorCompoundBdsHash(String algorithmName) {
		super(algorithmName);
	}

	@Override
	protected PublicKeyAbstr createPublicKey(byte[] keyValue, ObjectIdentifier paramSetOid, byte[] keyIdentifier) {
		// Sets the named parameters from the OID first, then the public value and the key
		// identifier.
		PublicKeyCompoundBdsHash result = new PublicKeyCompoundBdsHash(getVirtualSlotId());
		result.initParameters(paramSetOid);
		result.setValue(keyValue);
		result.setId(keyIdentifier);
		return result;
	}

	@Override
	protected PrivateKeyAbstr createPrivateKey(ObjectIdentifier paramSetOid, byte[] keyIdentifier) {
		// The parameter set OID is ignored for the private key; only the slot and identifier are
		// stored.
		return new PrivateKeyAvCompoundBdsHash(getVirtualSlotId(), keyIdentifier);
	}

	@Override
	public int getKeyType() {
		return CKK_COMPOUND_BDS_WITH_HASH;
	}

	@Override
	public int getMechanism() {
		return CKM_COMPOUND_BDS_WITH_HASH_KEY_PAIR_GEN;
	}
}

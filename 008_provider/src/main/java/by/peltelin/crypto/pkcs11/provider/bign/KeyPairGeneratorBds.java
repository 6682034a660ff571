/*
 * Supplies the Bds mechanism and key type to AbstractBignKeyPairGenerator and wraps a generated
 * pair as PublicKeyAvBds and PrivateKeyAvBds. KeyPairGeneratorAvBds reuses all of this through the
 * protected constructor, changing only the registered algorithm name.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.PublicKeyAbstr;

import sun.security.util.ObjectIdentifier;

/**
 * Bds (STB 1176.2) key pair generator: the key pair is generated on the token with the parameter set named by
 * the {@link by.peltelin.crypto.provider.KeyPairGenParameterImpl} spec.
 */
public class KeyPairGeneratorBds extends AbstractBignKeyPairGenerator {

	private static final String ALGORITHM_NAME = "Bds";

	public KeyPairGeneratorBds() {
		this(ALGORITHM_NAME);
	}

	/**
	 * Subclasses pass their own name here; the mechanism, key type and key factories stay those of
	 * Bds.
	 */
	protected KeyPairGeneratorBds(String algorithmName) {
		super(algorithmName);
	}

	@Override
	protected PublicKeyAbstr createPublicKey(byte[] keyValue, ObjectIdentifier paramSetOid, byte[] keyIdentifier) {
		// Sets the named parameters from the OID first, then the public value and the key
		// identifier as received.
		PublicKeyAvBds result = new PublicKeyAvBds(getVirtualSlotId());
		result.initParameters(paramSetOid);
		result.setValue(keyValue);
		result.setId(keyIdentifier);
		return result;
	}

	@Override
	protected PrivateKeyAbstr createPrivateKey(ObjectIdentifier paramSetOid, byte[] keyIdentifier) {
		return new PrivateKeyAvBds(getVirtualSlotId(), keyIdentifier);
	}

	@Override
	public int getKeyType() {
		return CKK_BDS;
	}

	@Override
	public int getMechanism() {
		return CKM_BDS_KEY_PAIR_GEN;
	}
}

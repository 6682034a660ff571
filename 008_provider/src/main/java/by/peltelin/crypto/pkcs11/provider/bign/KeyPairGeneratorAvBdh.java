package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.PublicKeyAbstr;

import sun.security.util.ObjectIdentifier;

/**
 * Bdh (vendor OID) key pair generator: the key pair is generated on the token with the parameter set named by
 * the {@link by.peltelin.crypto.provider.KeyPairGenParameterImpl} spec.
 */
public class KeyPairGeneratorAvBdh extends AbstractBignKeyPairGenerator {

	private static final String ALGORITHM_NAME = "AvBdh";

	public KeyPairGeneratorAvBdh() {
		super(ALGORITHM_NAME);
	}

	@Override
	protected PublicKeyAbstr createPublicKey(byte[] keyValue, ObjectIdentifier paramSetOid, byte[] keyIdentifier) {
		PublicKeyBdh result = new PublicKeyBdh(getVirtualSlotId(), paramSetOid, keyValue, keyIdentifier);
		result.setRoundedBitsize(true);
		return result;
	}

	@Override
	protected PrivateKeyAbstr createPrivateKey(ObjectIdentifier paramSetOid, byte[] keyIdentifier) {
		return new PrivateKeyBdh(getVirtualSlotId(), keyIdentifier);
	}

	@Override
	public int getKeyType() {
		return CKK_BDH;
	}

	@Override
	public int getMechanism() {
		return CKM_BDH_KEY_PAIR_GEN;
	}
}

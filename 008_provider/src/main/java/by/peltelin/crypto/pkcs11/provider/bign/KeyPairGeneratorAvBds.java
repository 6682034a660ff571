package by.peltelin.crypto.pkcs11.provider.bign;

/**
 * Bds (vendor OID) key pair generator: the key pair is generated on the token with the parameter set named by
 * the {@link by.peltelin.crypto.provider.KeyPairGenParameterImpl} spec.
 */
public class KeyPairGeneratorAvBds extends KeyPairGeneratorBds {

	private static final String ALGORITHM_NAME = "AvBds";

	public KeyPairGeneratorAvBds() {
		super(ALGORITHM_NAME);
	}
}

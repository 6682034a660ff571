package by.peltelin.crypto.pkcs11.provider.bign;

/**
 * AvTLS master secret derived on a token, a generic secret key.
 */
public class SecretKeyAvTLSMasterSecret extends SecretKeyGeneric {

	private static final long serialVersionUID = 2264906313373052606L;

	public SecretKeyAvTLSMasterSecret(long virtualSlotId, byte[] id) {
		super(virtualSlotId, id);
	}

	@Override
	public String getAlgorithm() {
		return "AvTLSMasterSecret";
	}
}

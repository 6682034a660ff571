package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.SecretKeyAbstr;

/**
 * AvTLS master secret derived on a token from a BDH key agreement (a generic secret).
 */
public class SecretKeyAvTLSMasterSecret extends SecretKeyAbstr implements BignExtensions {

	private static final long serialVersionUID = 1583045529301749652L;

	public SecretKeyAvTLSMasterSecret(long virtualSlotId, byte[] id) {
		super(virtualSlotId, id);
	}

	public String getAlgorithm() {
		return "AvTLSMasterSecret";
	}

	public long getCkKeyType() {
		return CKK_GENERIC_SECRET;
	}
}

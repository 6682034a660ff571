package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr;

/**
 * Bds private key on a token (CKK_BDS).
 */
public class PrivateKeyAvBds extends PrivateKeyAbstr implements BignExtensions {

	private static final long serialVersionUID = -6629164014453710872L;

	public PrivateKeyAvBds(long virtualSlotId, byte[] id) {
		super(virtualSlotId, id);
	}

	public String getAlgorithm() {
		return "AvBds";
	}

	public long getCkKeyType() {
		return CKK_BDS;
	}
}

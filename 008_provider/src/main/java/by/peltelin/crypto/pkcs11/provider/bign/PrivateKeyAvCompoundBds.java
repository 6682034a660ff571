package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr;

/**
 * Compound Bds (Bds and Bdh) private key on a token (CKK_COMPOUND_BDS).
 */
public class PrivateKeyAvCompoundBds extends PrivateKeyAbstr implements BignExtensions {

	private static final long serialVersionUID = -1358316927458630127L;

	public PrivateKeyAvCompoundBds(long virtualSlotId, byte[] id) {
		super(virtualSlotId, id);
	}

	public String getAlgorithm() {
		return "AvCompoundBds";
	}

	public long getCkKeyType() {
		return CKK_COMPOUND_BDS;
	}
}

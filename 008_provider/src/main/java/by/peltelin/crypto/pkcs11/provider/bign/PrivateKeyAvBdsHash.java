package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr;

/**
 * Bds-with-hash private key on a token (CKK_BDS_WITH_HASH).
 */
public class PrivateKeyAvBdsHash extends PrivateKeyAbstr implements BignExtensions {

	private static final long serialVersionUID = 2390135318871340567L;

	public PrivateKeyAvBdsHash(long virtualSlotId, byte[] id) {
		super(virtualSlotId, id);
	}

	public String getAlgorithm() {
		return "AvBdsHash";
	}

	public long getCkKeyType() {
		return CKK_BDS_WITH_HASH;
	}
}

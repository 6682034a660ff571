package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr;

/**
 * Bdh private key on a token (CKK_BDH).
 */
public class PrivateKeyBdh extends PrivateKeyAbstr implements BignExtensions {

	private static final long serialVersionUID = -290765518426016925L;

	public PrivateKeyBdh(long virtualSlotId, byte[] id) {
		super(virtualSlotId, id);
	}

	public String getAlgorithm() {
		return "Bdh";
	}

	public long getCkKeyType() {
		return CKK_BDH;
	}
}

package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr;

/**
 * Bign private key on a token (CKK_BIGN).
 */
public class PrivateKeyBign extends PrivateKeyAbstr implements BignExtensions {

	private static final long serialVersionUID = 4218846733390826115L;

	public PrivateKeyBign(long virtualSlotId, byte[] id) {
		super(virtualSlotId, id);
	}

	public String getAlgorithm() {
		return "Bign";
	}

	public long getCkKeyType() {
		return CKK_BIGN;
	}
}

/*
 * Bign private key held on the token, known by virtual slot and key identifier, with key type
 * CKK_BIGN.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr;

/**
 * bign (STB 34.101.45) private key on a token.
 */
public class PrivateKeyBign extends PrivateKeyAbstr implements BignExtensions {

	private static final long serialVersionUID = -3395806236101436745L;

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

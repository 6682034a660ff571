/*
 * BDH private key on the token, known by slot and identifier; KeyPairGeneratorAvBdh creates it,
 * and PrivateKeyBdhEphemer reports the same CKK_BDH type.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr;

/**
 * BDH (STB 1176.2) private key on a token.
 */
public class PrivateKeyBdh extends PrivateKeyAbstr implements BignExtensions {

	private static final long serialVersionUID = 4460383470961235601L;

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

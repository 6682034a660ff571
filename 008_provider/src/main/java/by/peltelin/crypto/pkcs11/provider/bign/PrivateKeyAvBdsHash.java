/*
 * Bds-with-hash private key on the token under the AvBdsHash name; KeyPairGeneratorBdsHash creates
 * it for both its own and the AvBdsHash variant.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr;

/**
 * Bds with hash signature private key on a token.
 */
public class PrivateKeyAvBdsHash extends PrivateKeyAbstr implements BignExtensions {

	private static final long serialVersionUID = -5869106400212338121L;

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

/*
 * Compound Bds-with-hash private key on the token under the AvCompoundBdsHash name;
 * KeyPairGeneratorCompoundBdsHash and its AvCompoundBdsHash subclass both create it.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr;

/**
 * Compound Bds with hash/Bdh private key on a token.
 */
public class PrivateKeyAvCompoundBdsHash extends PrivateKeyAbstr implements BignExtensions {

	private static final long serialVersionUID = -1275218540873593126L;

	public PrivateKeyAvCompoundBdsHash(long virtualSlotId, byte[] id) {
		super(virtualSlotId, id);
	}

	public String getAlgorithm() {
		return "AvCompoundBdsHash";
	}

	public long getCkKeyType() {
		return CKK_COMPOUND_BDS_WITH_HASH;
	}
}

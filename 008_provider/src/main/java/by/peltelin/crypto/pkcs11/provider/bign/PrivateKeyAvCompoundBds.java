/*
 * Compound Bds private key on the token under the AvCompoundBds name; KeyPairGeneratorCompoundBds
 * and its AvCompoundBds subclass both create it.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr;

/**
 * Compound Bds/Bdh private key on a token.
 */
public class PrivateKeyAvCompoundBds extends PrivateKeyAbstr implements BignExtensions {

	private static final long serialVersionUID = 2906447004612409783L;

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

/*
 * Bds private key held on the token, known by virtual slot and key identifier; KeyPairGeneratorBds
 * and its AvBds subclass create it.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr;

/**
 * Bds (STB 1176.2) signature private key on a token.
 */
public class PrivateKeyAvBds extends PrivateKeyAbstr implements BignExtensions {

	private static final long serialVersionUID = 7720215331722095418L;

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

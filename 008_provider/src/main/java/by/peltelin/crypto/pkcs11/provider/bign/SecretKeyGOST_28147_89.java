/*
 * Names a GOST 28147-89 secret key on a token by virtual slot and CKA_ID. It adds only the name
 * and the key type that SignatureGOST_28147_89 accepts for its MAC mechanism.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.SecretKeyAbstr;

/**
 * GOST 28147-89 secret key on a token (CKK_GOST_28147_89).
 */
public class SecretKeyGOST_28147_89 extends SecretKeyAbstr implements BignExtensions {

	private static final long serialVersionUID = -4391385187046745834L;

	public SecretKeyGOST_28147_89(long virtualSlotId, byte[] id) {
		super(virtualSlotId, id);
	}

	public String getAlgorithm() {
		return "GOST_28147_89";
	}

	public long getCkKeyType() {
		return CKK_GOST_28147_89;
	}
}

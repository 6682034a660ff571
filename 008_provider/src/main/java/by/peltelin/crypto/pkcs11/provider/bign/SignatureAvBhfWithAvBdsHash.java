/*
 * Accepts plain and compound Bds-with-hash keys and maps both to CKM_BDS_WITH_BHF, a single token
 * mechanism. Plain and compound Bds keys go through SignatureAvBhfWithAvBds instead, and any other
 * key type throws ProviderException with its hex value.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.SignatureAbstr;
import by.peltelin.crypto.pkcs11.provider.Util;

import java.security.ProviderException;

/**
 * Bds-with-hash signature: the token hashes with Bhf and signs (vendor OIDs).
 */
public class SignatureAvBhfWithAvBdsHash extends SignatureAbstr implements BignExtensions {

	private static final String ALGORITHM_NAME = "AvBhfWithAvBdsHash";

	public SignatureAvBhfWithAvBdsHash() {
		super(ALGORITHM_NAME);
	}

	@Override
	public int getMechanism(long keyType) {
		if (keyType == CKK_BDS_WITH_HASH || keyType == CKK_COMPOUND_BDS_WITH_HASH) {
			return CKM_BDS_WITH_BHF;
		}
		throw new ProviderException("Unsupported key type: " + Util.toHexLong(keyType));
	}
}

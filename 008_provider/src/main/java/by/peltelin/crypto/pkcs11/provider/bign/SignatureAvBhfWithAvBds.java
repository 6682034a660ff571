package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.SignatureHashAbstr;
import by.peltelin.crypto.pkcs11.provider.Util;

import java.security.ProviderException;

/**
 * Bds signature over the Bhf hash value under the vendor OIDs, for Bds and compound Bds keys.
 */
public class SignatureAvBhfWithAvBds extends SignatureHashAbstr implements BignExtensions {

	private static final String ALGORITHM_NAME = "AvBhfWithAvBds";

	public SignatureAvBhfWithAvBds() {
		super(ALGORITHM_NAME);
	}

	@Override
	public int getMechanism(long keyType) {
		if (keyType == CKK_BDS || keyType == CKK_COMPOUND_BDS) {
			return CKM_BDS;
		}
		throw new ProviderException("Unsupported key type: " + Util.toHexLong(keyType));
	}

	@Override
	public int getHashMechanism() {
		return CKM_BHF;
	}

	/**
	 * The data always goes to the digest first; the signature mechanism signs the hash value.
	 */
	@Override
	public boolean isHashingRequired(long keyType) {
		return true;
	}
}

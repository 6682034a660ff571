package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.SignatureHashAbstr;
import by.peltelin.crypto.pkcs11.provider.Util;

import java.security.ProviderException;

/**
 * Signature over the belt-hash value with the mechanism of the key: Bign for Bign keys, Bds for the Bds family.
 */
public class SignatureBelT extends SignatureHashAbstr implements BignExtensions {

	private static final String ALGORITHM_NAME = "BelT";

	public SignatureBelT() {
		super(ALGORITHM_NAME);
	}

	@Override
	public int getMechanism(long keyType) {
		if (keyType == CKK_BIGN || keyType == CKK_BDS || keyType == CKK_COMPOUND_BDS || keyType == CKK_BDS_WITH_HASH || keyType == CKK_COMPOUND_BDS_WITH_HASH) {
			return keyType == CKK_BIGN ? CKM_BIGN : CKM_BDS;
		}
		throw new ProviderException("Unsupported key type: " + Util.toHexLong(keyType));
	}

	@Override
	public int getHashMechanism() {
		return CKM_BELT_HASH;
	}

	/**
	 * The data always goes to the digest first; the signature mechanism signs the hash value.
	 */
	@Override
	public boolean isHashingRequired(long keyType) {
		return true;
	}
}

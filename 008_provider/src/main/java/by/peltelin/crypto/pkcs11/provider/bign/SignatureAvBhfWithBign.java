package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.SignatureHashAbstr;
import by.peltelin.crypto.pkcs11.provider.Util;

import java.security.ProviderException;

/**
 * Bign signature over the Bhf hash value.
 */
public class SignatureAvBhfWithBign extends SignatureHashAbstr implements BignExtensions {

	private static final String ALGORITHM_NAME = "AvBhfWithBign";

	public SignatureAvBhfWithBign() {
		super(ALGORITHM_NAME);
		// bign signatures are kept in the token's byte order.
		reverse = false;
	}

	@Override
	public int getMechanism(long keyType) {
		if (keyType == CKK_BIGN) {
			return CKM_BIGN;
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

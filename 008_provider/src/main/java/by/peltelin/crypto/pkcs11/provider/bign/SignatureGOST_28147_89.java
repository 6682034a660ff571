package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.SignatureAbstr;
import by.peltelin.crypto.pkcs11.provider.Util;

import java.security.ProviderException;

/**
 * GOST 28147-89 imitation (MAC) used as signature algorithm; the key on the token has the GOST 28147-89 key type.
 */
public class SignatureGOST_28147_89 extends SignatureAbstr implements BignExtensions {

	private static final String ALGORITHM_NAME = "GOST_28147_89";

	public SignatureGOST_28147_89() {
		super(ALGORITHM_NAME);
	}

	@Override
	public int getMechanism(long keyType) {
		if (keyType == CKK_GOST_28147_89) {
			return CKM_GOST_28147_89_MAC;
		}
		throw new ProviderException("Unsupported key type: " + Util.toHexLong(keyType));
	}
}

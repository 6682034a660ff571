package by.peltelin.crypto.pkcs11.provider.bign;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.ProviderException;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * TLS record protection on the token (CKM_TLS_BELT_CTR_MAC): belt in CTR mode with the
 * encryption key of the key material of {@link KeyGeneratorAvTLSKeyMaterial}, and a belt-mac with
 * its MAC key appended to the record. Decryption checks the MAC; a changed record gives
 * AEADBadTagException. The IV comes from the parameter spec, as for BelT/CTR.
 */
public class CipherTLSBelTMacCTR extends CipherBelTCTR {

	@Override
	protected int getMechanism() {
		return CKM_TLS_BELT_CTR_MAC;
	}

	/**
	 * The key material is a generic secret key on the token.
	 */
	@Override
	protected void initSecretKey(Key key) throws InvalidKeyException, PKCS11Exception {
		if (key instanceof SecretKeyGeneric) {
			SecretKeyGeneric secretKey = (SecretKeyGeneric) key;
			setVirtualSlotId(secretKey.getVirtualSlotId());
			setSecretKey(secretKey);
		} else {
			throw new InvalidKeyException("Invalid secret key instance.");
		}
	}

	@Override
	protected byte[] engineDoFinal(byte[] data, int offset, int length)
			throws IllegalBlockSizeException, BadPaddingException {
		try {
			return super.engineDoFinal(data, offset, length);
		} catch (ProviderException e) {
			if (e.getCause() instanceof PKCS11Exception
					&& ((PKCS11Exception) e.getCause()).getErrorCode() == CKR_ENCRYPTED_DATA_INVALID) {
				AEADBadTagException e1 = new AEADBadTagException("Record MAC check failed.");
				e1.initCause(e);
				throw e1;
			}
			throw e;
		}
	}
}

/*
 * Bign base for GOST 28147-89 ciphers: initialization accepts only this package's
 * SecretKeyGOST_28147_89, recording its virtual slot id and keeping the key, and the IV is read
 * from the current cipher parameter when it is GOST_28147_89Parameters.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.Util;

import iaik.pkcs.pkcs11.parameters.GOST_28147_89Parameters;
import iaik.pkcs.pkcs11.parameters.Parameters;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidKeyException;
import java.security.Key;

public abstract class CipherGOST_28147_89 extends by.peltelin.crypto.pkcs11.provider.CipherGOST_28147_89
        implements BignExtensions {

	@Override
	protected void initSecretKey(Key key) throws InvalidKeyException, PKCS11Exception {
		SecretKeyGOST_28147_89 result = null;
		if(key instanceof SecretKeyGOST_28147_89) {
			result = (SecretKeyGOST_28147_89) key;
			setVirtualSlotId(result.getVirtualSlotId());
			setSecretKey(result);
		} else {
			throw new InvalidKeyException("Invalid secret key instance.");
		}
	}

	@Override
	protected byte[] engineGetIV() {
		if(Util.isDebug()) {
			Util.log(getClass().getName() + ".engineGetIV()");
		}
		// Null comes back both when no parameter is set and when the parameter is of another type.
		byte[] result = null;
		Parameters param = getCipherParameter();
		if(param == null) {
			result = null;
		} else if(param instanceof GOST_28147_89Parameters) {
			result = ((GOST_28147_89Parameters) param).getIV();
		}
		return result;
	}
}

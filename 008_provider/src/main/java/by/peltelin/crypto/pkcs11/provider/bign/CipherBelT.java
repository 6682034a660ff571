package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.Util;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidKeyException;
import java.security.Key;

/**
 * Base of the belt ciphers (STB 34.101.31): the token cipher engine of GOST 28147-89 (padding,
 * buffering, shared sessions) with belt keys and the 16-byte belt block.
 */
public abstract class CipherBelT extends by.peltelin.crypto.pkcs11.provider.CipherGOST_28147_89 implements BignExtensions {

	private static final int BLOCK_SIZE = 16;

	@Override
	protected void initSecretKey(Key key) throws InvalidKeyException, PKCS11Exception {
		if (key instanceof SecretKeyBelT) {
			SecretKeyBelT secretKey = (SecretKeyBelT) key;
			setVirtualSlotId(secretKey.getVirtualSlotId());
			setSecretKey(secretKey);
		} else {
			throw new InvalidKeyException("Invalid secret key instance.");
		}
	}

	@Override
	protected int engineGetBlockSize() {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineGetBlockSize()");
		}
		return BLOCK_SIZE;
	}
}

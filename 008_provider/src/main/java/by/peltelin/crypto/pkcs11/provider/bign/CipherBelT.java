package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.provider.CipherParameterOID;

import iaik.pkcs.pkcs11.parameters.InitializationVectorParameters;
import iaik.pkcs.pkcs11.parameters.Parameters;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;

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

	/**
	 * The IV of the mode ciphers (CBC, CFB, CTR); null for ECB.
	 */
	@Override
	protected byte[] engineGetIV() {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineGetIV()");
		}
		Parameters param = getCipherParameter();
		if (param instanceof InitializationVectorParameters) {
			return ((InitializationVectorParameters) param).getInitializationVector().clone();
		}
		return null;
	}

	/**
	 * The IV of an {@link IvParameterSpec} or {@link CipherParameterOID}; without a spec,
	 * encryption takes a random IV.
	 */
	static byte[] initVector(AlgorithmParameterSpec spec, int length, boolean encrypt)
			throws InvalidAlgorithmParameterException {
		byte[] iv = null;
		if (spec instanceof IvParameterSpec) {
			iv = ((IvParameterSpec) spec).getIV();
		} else if (spec instanceof CipherParameterOID) {
			iv = ((CipherParameterOID) spec).getIV();
		} else if (spec == null && encrypt) {
			iv = new byte[length];
			new SecureRandom().nextBytes(iv);
		}
		if (iv == null || iv.length != length) {
			throw new InvalidAlgorithmParameterException("Initialization vector of " + length + " bytes expected.");
		}
		return iv;
	}
}

/*
 * Implements BelT in ECB mode on top of CipherBelT and adds key wrapping and unwrapping on the
 * token. Cipher initialization routes the parameter spec by mode: encrypt and decrypt accept only
 * a null spec, while unwrap mode turns the spec into extra attributes for the key to be created.
 * engineWrap wraps another BelT secret key with the cipher's session key. engineUnwrap unwraps
 * bytes into a new token BelT key, gives it a fresh CKA_ID from BignUtils.generateSecretKeyId, and
 * returns a key carrying that slot and ID.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.Pkcs11ParametersFactory;
import by.peltelin.crypto.pkcs11.provider.Pkcs11SessionObject;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.Util;

import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.text.MessageFormat;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;

public class CipherBelTECB extends CipherBelT {
	/**
	 * Attributes built from the spec passed at unwrap-mode initialization;
	 * genUnwrappedSecretKeyTpl appends them to the base secret-key template.
	 */
	private TemplateBuilder unwrappedKeyParamTemplate;

	@Override
	protected int getMechanism() {
		return CKM_BELT_ECB;
	}

	@Override
	protected void initCipherParameterSpec(
			AlgorithmParameterSpec algorithmParameterSpec)
			throws InvalidAlgorithmParameterException {
		// The two checks are independent, so only the branch for the current mode handles the
		// spec.
		if (isEncryptMode() || isDecryptMode()) {
			initCipherParameterInner(algorithmParameterSpec);
		}

		if (isUnwrapMode()) {
			initUnwrappedKeyParameterInner(algorithmParameterSpec);
		}
	}

	private void initCipherParameterInner(
			AlgorithmParameterSpec algorithmParameterSpec)
			throws InvalidAlgorithmParameterException {
		// ECB takes no IV or other parameters, so any non-null spec is rejected.
		if (algorithmParameterSpec != null) {
			throw new InvalidAlgorithmParameterException(
					"Invalid algorithm parameter specification.");
		}

		setCipherParameter(null);
	}

	private void initUnwrappedKeyParameterInner(
			AlgorithmParameterSpec algorithmParameterSpec)
			throws InvalidAlgorithmParameterException {
		unwrappedKeyParamTemplate = Pkcs11ParametersFactory
				.createKeyGenParameterCkTemplate(algorithmParameterSpec);
	}

	@Override
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
			InvalidKeyException {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineWrap("
					+ Util.getClassName(key) + ")");
		}

		byte[] result = null;
		try {
			// The cipher must be initialized before wrapping; release() in the finally block runs
			// even when this throws.
			ensureInitialized();

			CK_MECHANISM mechanism = new CK_MECHANISM();
			mechanism.mechanism = getMechanism();

			// The cipher's session secret key is the wrapping key, and the key argument, resolved
			// to a session object, is the key being wrapped.
			result = getCryptoki().C_WrapKey(getSession().getSessionId(),
					mechanism, getSessionSecretKey().getHandle(),
					getSessionWrappedKey(key).getHandle());
		} catch (PKCS11Exception e) {
			ProviderException e1 = new ProviderException(e.getMessage());
			e1.initCause(e);
			throw e1;
		} finally {
			release();
		}

		return result;
	}

	private Pkcs11SessionObject getSessionWrappedKey(Key key)
			throws PKCS11Exception, InvalidKeyException {
		Pkcs11SessionObject result = null;

		// Only SecretKeyBelT keys can be wrapped; any other key type raises InvalidKeyException.
		if (key instanceof SecretKeyBelT) {
			SecretKeyBelT secretKey = (SecretKeyBelT) key;

			result = getSessionKey(secretKey);

			return result;
		}

		throw new InvalidKeyException("Invalid wrapped key instance.");
	}

	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
			int wrappedKeyType) throws InvalidKeyException,
			NoSuchAlgorithmException {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineUnwrap(data, "
					+ wrappedKeyAlgorithm + ", " + wrappedKeyType + ")");
		}

		SecretKey result = null;

		// Empty input or a null algorithm returns null without calling the token.
		if ((wrappedKey == null) || (wrappedKey.length == 0)) {
			return null;
		}

		if (wrappedKeyAlgorithm == null) {
			return null;
		}

		if (!wrappedKeyAlgorithm.equals("BelT")) {
			throw new NoSuchAlgorithmException(MessageFormat.format(
					"Unsupported wrapped key algorithm {0}.",
					wrappedKeyAlgorithm));
		}

		// 3 is the value of Cipher.SECRET_KEY, so public and private key types are rejected.
		if (wrappedKeyType != 3) {
			throw new NoSuchAlgorithmException(
					"Wrapped key type must be Cipher.SECRET_KEY.");
		}

		try {
			Pkcs11SessionObject sessionUnwrappingKey = getSessionSecretKey();
			CK_MECHANISM mechanism = new CK_MECHANISM();

			mechanism.mechanism = getMechanism();
			TemplateBuilder unwrappedSecretKeyTpl = genUnwrappedSecretKeyTpl();

			long unwrappedSecretKeyHandle = getCryptoki().C_UnwrapKey(
					getSession().getSessionId(), mechanism,
					sessionUnwrappingKey.getHandle(), wrappedKey,
					unwrappedSecretKeyTpl.toCkAttributeArray());

			// The ID is set as CKA_ID after unwrapping, and the returned SecretKeyBelT carries the
			// same slot and ID.
			byte[] id = BignUtils.generateSecretKeyId(getCryptoki(), getSession(), unwrappedSecretKeyHandle);
			Pkcs11Tool.setAttributeValue(getCryptoki(), getSession(),
					unwrappedSecretKeyHandle, CKA_ID, id);

			result = new SecretKeyBelT(getVirtualSlotId(), id);
		} catch (PKCS11Exception e) {
			ProviderException e1 = new ProviderException(e.getMessage());
			e1.initCause(e);
			throw e1;
		} finally {
			release();
		}

		return result;
	}

	/**
	 * Starts from the common token secret-key template for CKK_BELT and adds the attributes taken
	 * from the unwrap-mode parameter spec.
	 */
	private TemplateBuilder genUnwrappedSecretKeyTpl() {
		TemplateBuilder tb = BignUtils.buildSecretKeyTemplate(CKK_BELT);
		return tb.append(this.unwrappedKeyParamTemplate);
	}
}

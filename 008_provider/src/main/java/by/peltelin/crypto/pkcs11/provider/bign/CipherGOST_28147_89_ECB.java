/*
 * GOST 28147-89 in ECB mode on a PKCS#11 token, adding key wrap and unwrap to the bign base
 * cipher. Encrypt and decrypt accept no parameter spec, while unwrap mode turns its spec into
 * extra attributes for the key it will create. Wrap encrypts another bign GOST key under this
 * cipher's key; unwrap creates a token key from wrapped bytes, gives it a generated CKA_ID and
 * returns a key built from the slot id and that ID. Both release the session in a finally block.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.Pkcs11ParametersFactory;
import by.peltelin.crypto.pkcs11.provider.Pkcs11SessionObject;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.Util;

import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.text.MessageFormat;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;

public class CipherGOST_28147_89_ECB extends CipherGOST_28147_89 {
	/**
	 * Attributes built from the unwrap-mode spec and appended to the base template on unwrap; only
	 * init in unwrap mode sets it.
	 */
	private TemplateBuilder unwrappedKeyParamTemplate;

	@Override
	protected int getMechanism() {
		// vendor-defined GOST 28147-89 ECB mechanism (0x8E10000A)
		return CKM_GOST_28147_89_ECB;
	}

	/**
	 * Wrap mode calls neither helper, so its spec is ignored.
	 */
	@Override
	protected void initCipherParameterSpec(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
		if(isEncryptMode() || isDecryptMode()) {
			initCipherParameterInner(spec);
		}
		if(isUnwrapMode()) {
			initUnwrappedKeyParameterInner(spec);
		}
	}

	/**
	 * ECB takes no IV: a non-null spec is refused and the stored parameter is cleared, so the base
	 * engineGetIV returns null.
	 */
	private void initCipherParameterInner(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
		if(spec != null) {
			throw new InvalidAlgorithmParameterException("Invalid algorithm parameter specification.");
		}
		setCipherParameter(null);
	}

	private void initUnwrappedKeyParameterInner(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
		unwrappedKeyParamTemplate = Pkcs11ParametersFactory.createKeyGenParameterCkTemplate(spec);
	}

	/**
	 * The wrapping key is this cipher's key as a session object and the mechanism carries no
	 * parameter; the session is released in finally even on success.
	 */
	@Override
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
		if(Util.isDebug()) {
			Util.log(getClass().getName() + ".engineWrap(" + Util.getClassName(key) + ")");
		}
		byte[] result = null;
		try {
			ensureInitialized();
			CK_MECHANISM mechanism = new CK_MECHANISM();
			mechanism.mechanism = getMechanism();
			result = getCryptoki().C_WrapKey(getSession().getSessionId(), mechanism,
			        getSessionSecretKey().getHandle(), getSessionWrappedKey(key).getHandle());
		} catch(PKCS11Exception e) {
			ProviderException e1 = new ProviderException(e.getMessage());
			e1.initCause(e);
			throw e1;
		} finally {
			release();
		}
		return result;
	}

	/**
	 * Only bign SecretKeyGOST_28147_89 keys can be wrapped; other types throw InvalidKeyException.
	 */
	private Pkcs11SessionObject getSessionWrappedKey(Key key) throws PKCS11Exception, InvalidKeyException {
		Pkcs11SessionObject result = null;
		if(key instanceof SecretKeyGOST_28147_89) {
			SecretKeyGOST_28147_89 secretKey = (SecretKeyGOST_28147_89) key;
			result = getSessionKey(secretKey);
			return result;
		} else {
			throw new InvalidKeyException("Invalid wrapped key instance.");
		}
	}

	/**
	 * Null or empty bytes and a null algorithm return null; a name other than exactly
	 * "GOST_28147_89", or a type other than Cipher.SECRET_KEY, throws NoSuchAlgorithmException.
	 */
	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
	        throws InvalidKeyException, NoSuchAlgorithmException {
		if(Util.isDebug()) {
			Util.log(getClass().getName() + ".engineUnwrap(data, " + wrappedKeyAlgorithm + ", " + wrappedKeyType + ")");
		}
		SecretKey result = null;
		if(wrappedKey != null && wrappedKey.length != 0) {
			if(wrappedKeyAlgorithm == null) {
				return null;
			} else if(!wrappedKeyAlgorithm.equals("GOST_28147_89")) {
				throw new NoSuchAlgorithmException(MessageFormat.format("Unsupported wrapped key algorithm {0}.",
				        wrappedKeyAlgorithm));
			} else if(wrappedKeyType != Cipher.SECRET_KEY) {
				throw new NoSuchAlgorithmException("Wrapped key type must be Cipher.SECRET_KEY.");
			} else {
				try {
					Pkcs11SessionObject sessionUnwrappingKey = getSessionSecretKey();
					CK_MECHANISM mechanism = new CK_MECHANISM();
					mechanism.mechanism = getMechanism();
					TemplateBuilder unwrappedSecretKeyTpl = genUnwrappedSecretKeyTpl();
					// The new key takes the template's attributes, then gets a generated ID stored
					// as CKA_ID, since the returned key holds only the slot id and that ID.
					long unwrappedSecretKeyHandle = getCryptoki().C_UnwrapKey(getSession().getSessionId(), mechanism,
					        sessionUnwrappingKey.getHandle(), wrappedKey, unwrappedSecretKeyTpl.toCkAttributeArray());
					byte[] id = BignUtils.generateSecretKeyId(getCryptoki(), getSession(), unwrappedSecretKeyHandle);
					Pkcs11Tool.setAttributeValue(getCryptoki(), getSession(), unwrappedSecretKeyHandle,
					        PKCS11Constants.CKA_ID, id);
					result = new SecretKeyGOST_28147_89(getVirtualSlotId(), id);
				} catch(PKCS11Exception e) {
					ProviderException e1 = new ProviderException(e.getMessage());
					e1.initCause(e);
					throw e1;
				} finally {
					release();
				}
				return result;
			}
		} else {
			return null;
		}
	}

	/**
	 * The base secret-key template from BignUtils comes first, followed by the unwrap-mode
	 * attributes set during init.
	 */
	private TemplateBuilder genUnwrappedSecretKeyTpl() {
		// vendor-defined GOST 28147-89 key type (0x8E100002)
		TemplateBuilder tb = BignUtils.buildSecretKeyTemplate(CKK_GOST_28147_89);
		return tb.append(unwrappedKeyParamTemplate);
	}
}

/*
 * Implements a Cipher that only wraps and unwraps secret keys through the token key-wrap mechanism
 * returned by getMechanism. engineInit resets the state and, depending on the mode, keeps either
 * the recipient public key (wrap) or the private key and the unwrapped-key attributes (unwrap).
 * Each init clears both keys, so only one of them is ever set. engineWrap and engineUnwrap then
 * select the slot of the key they handle, find the token objects by template, call C_WrapKey or
 * C_UnwrapKey, and release the session in a finally block. Subclasses change the mechanism and the
 * accepted recipient key types through the two protected hooks.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.CipherAbstr;
import by.peltelin.crypto.pkcs11.provider.PeltelinProvider;
import by.peltelin.crypto.pkcs11.provider.Pkcs11ParametersFactory;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.ProviderDependent;
import by.peltelin.crypto.pkcs11.provider.PublicKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.SecretKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.provider.KeyGenParameterOID;

import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Key transport with BDH (STB 1176.2): in wrap mode a GOST 28147-89 or belt secret key of the
 * token is wrapped to the recipient's public key, in unwrap mode the recipient's private key puts
 * it back on its token. Only wrap and unwrap are supported.
 */
public abstract class CipherBDHWrap extends CipherAbstr implements ProviderDependent, BignExtensions {

	/**
	 * Set only by a wrap-mode init; engineWrap treats null as not initialized for wrapping.
	 */
	private PublicKeyAbstr publicKey;

	/**
	 * Set only by an unwrap-mode init; engineUnwrap checks it the same way.
	 */
	private PrivateKeyAbstr privateKey;

	/**
	 * Attributes for the unwrapped key from the init parameters.
	 */
	private TemplateBuilder unwrappedKeyParamTemplate;

	/**
	 * Used for both wrap and unwrap, so a subclass override changes both directions.
	 */
	protected int getMechanism() {
		return CKM_BDH_KEY_WRAP;
	}

	/**
	 * Key types of the recipient keys this transport takes.
	 */
	protected boolean isTransportKeyType(long keyType) {
		// Checked against the converted public key in wrap mode and against the private key in
		// unwrap mode.
		return keyType == CKK_BDH || keyType == CKK_COMPOUND_BDS || keyType == CKK_COMPOUND_BDS_WITH_HASH;
	}

	public abstract PeltelinProvider getProvider();

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineInit(" + opmode + ", " + Util.getClassName(key) + ", " + params + ")");
		}
		// Releases any session left from an earlier operation before the key state is replaced.
		release();
		publicKey = null;
		privateKey = null;
		if (opmode == Cipher.WRAP_MODE) {
			// A public key from any provider is accepted and converted here; the type check then
			// applies to the converted key.
			publicKey = toPublicKeyAbstr(key);
			if (!isTransportKeyType(publicKey.getCkKeyType())) {
				throw new InvalidKeyException("Invalid recipient public key type.");
			}
		} else if (opmode == Cipher.UNWRAP_MODE) {
			if (!(key instanceof PrivateKeyAbstr) || !isTransportKeyType(((PrivateKeyAbstr) key).getCkKeyType())) {
				throw new InvalidKeyException("Invalid recipient private key instance.");
			}
			privateKey = (PrivateKeyAbstr) key;
			// These attributes are appended after the secret key template at unwrap time.
			unwrappedKeyParamTemplate = Pkcs11ParametersFactory.createKeyGenParameterCkTemplate(params);
		} else {
			// Encrypt and decrypt modes end here with both keys already cleared, so the cipher
			// stays uninitialized.
			throw new UnsupportedOperationException("Only wrap and unwrap modes are supported.");
		}
	}

	/**
	 * A public key of another provider is read from its encoding on the provider's token.
	 */
	private PublicKeyAbstr toPublicKeyAbstr(Key key) throws InvalidKeyException {
		if (key instanceof PublicKeyAbstr) {
			return (PublicKeyAbstr) key;
		}
		if (!(key instanceof PublicKey)) {
			throw new InvalidKeyException("Invalid recipient public key instance.");
		}
		PeltelinProvider provider = getProvider();
		// The slot is the soft token's when the provider uses it, otherwise the provider's virtual
		// token's; the converted key is bound to that slot.
		long virtualSlotId = provider.isUsingSoftToken() ? provider.getSoftVirtualToken().getVirtualSlotId()
				: provider.getVirtualToken().getVirtualSlotId();
		try {
			// The foreign key is rebuilt from its encoded form. Parse failures and unknown
			// algorithms both surface as InvalidKeyException.
			return PublicKeyAbstr.generate(key.getEncoded(), virtualSlotId);
		} catch (IOException | NoSuchAlgorithmException e) {
			throw new InvalidKeyException(e.getMessage(), e);
		}
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		try {
			// The cast selects the spec overload. This method cannot declare a parameter error, so
			// one is rethrown as the unchecked ProviderException.
			engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
		} catch (InvalidAlgorithmParameterException e) {
			throw new ProviderException(e.getMessage(), e);
		}
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		try {
			// Only a KeyGenParameterOID spec is taken from AlgorithmParameters; parameters that
			// cannot supply one fail as InvalidAlgorithmParameterException.
			engineInit(opmode, key, params == null ? null : params.getParameterSpec(KeyGenParameterOID.class), random);
		} catch (InvalidParameterSpecException e) {
			throw new InvalidAlgorithmParameterException(e.getMessage(), e);
		}
	}

	/**
	 * The recipient's public key goes to the secret key's token as a session object for the
	 * wrap and is destroyed afterwards.
	 */
	@Override
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineWrap(" + Util.getClassName(key) + ")");
		}
		if (publicKey == null) {
			throw new IllegalStateException("Cipher not initialized for wrapping.");
		}
		// Only this provider's GOST 28147-89 and belt secret keys are accepted, which also makes
		// the cast below valid.
		if (!(key instanceof SecretKeyGOST_28147_89) && !(key instanceof SecretKeyBelT)) {
			throw new InvalidKeyException("Invalid wrapped key instance.");
		}
		SecretKeyAbstr secretKey = (SecretKeyAbstr) key;
		// The session opens on the secret key's slot, so the recipient public key is created on
		// that same token.
		setVirtualSlotId(secretKey.getVirtualSlotId());
		long publicKeyHandle = 0L;
		try {
			long secretKeyHandle = Pkcs11Tool.findObject(getCryptoki(), getSession(),
					secretKey.getCkTemplate().toCkAttributeArray());
			// A zero handle is treated as no matching object.
			if (secretKeyHandle == 0L) {
				throw new InvalidKeyException("Failed to find any secret key on token with the specified id.");
			}
			// The recipient key exists on the token only for this call. publicKeyHandle stays 0
			// until creation succeeds, and the finally block relies on that.
			publicKeyHandle = Pkcs11Tool.createObject(getCryptoki(), getSession(),
					publicKey.getCkTemplate().toCkAttributeArray());
			CK_MECHANISM mechanism = new CK_MECHANISM();
			mechanism.mechanism = getMechanism();
			return getCryptoki().C_WrapKey(getSession().getSessionId(), mechanism, publicKeyHandle, secretKeyHandle);
		} catch (PKCS11Exception e) {
			throw new ProviderException(e.getMessage(), e);
		} finally {
			// The temporary public key object is destroyed even when wrapping fails. A destroy
			// error is only logged, so it does not replace the result or the original exception.
			if (publicKeyHandle != 0L) {
				try {
					Pkcs11Tool.destroyObject(getCryptoki(), getSession(), publicKeyHandle);
				} catch (PKCS11Exception e) {
					if (Util.isDebug()) {
						Util.log("failed to destroy the recipient key object: " + e.getMessage());
					}
				}
			}
			// Each wrap releases the session while publicKey stays set, so the cipher can wrap
			// again without a new init.
			release();
		}
	}

	/**
	 * The key comes back on the private key's token as a GOST 28147-89 or belt key.
	 */
	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
			throws InvalidKeyException, NoSuchAlgorithmException {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineUnwrap(data, " + wrappedKeyAlgorithm + ", " + wrappedKeyType + ")");
		}
		if (privateKey == null) {
			throw new IllegalStateException("Cipher not initialized for unwrapping.");
		}
		// Only secret keys are supported. The algorithm name then picks the key type; for example,
		// "BelT" gives CKK_BELT and a SecretKeyBelT result.
		if (wrappedKeyType != Cipher.SECRET_KEY) {
			throw new NoSuchAlgorithmException("Wrapped key type must be Cipher.SECRET_KEY.");
		}
		long keyType;
		if ("GOST_28147_89".equals(wrappedKeyAlgorithm)) {
			keyType = CKK_GOST_28147_89;
		} else if ("BelT".equals(wrappedKeyAlgorithm)) {
			keyType = CKK_BELT;
		} else {
			throw new NoSuchAlgorithmException("Unsupported wrapped key algorithm " + wrappedKeyAlgorithm + ".");
		}
		setVirtualSlotId(privateKey.getVirtualSlotId());
		try {
			long privateKeyHandle = Pkcs11Tool.findObject(getCryptoki(), getSession(),
					privateKey.getCkTemplate().toCkAttributeArray());
			if (privateKeyHandle == 0L) {
				throw new InvalidKeyException("Failed to find any private key on token with the specified id.");
			}
			CK_MECHANISM mechanism = new CK_MECHANISM();
			mechanism.mechanism = getMechanism();
			// The template for the new key is the secret key template of the chosen type followed
			// by the init attributes.
			TemplateBuilder tb = BignUtils.buildSecretKeyTemplate(keyType).append(unwrappedKeyParamTemplate);
			long handle = getCryptoki().C_UnwrapKey(getSession().getSessionId(), mechanism, privateKeyHandle,
					wrappedKey, tb.toCkAttributeArray());
			// The returned key refers to the object only by slot and id, so an id is generated and
			// written to CKA_ID first.
			byte[] id = BignUtils.generateSecretKeyId(getCryptoki(), getSession(), handle);
			Pkcs11Tool.setAttributeValue(getCryptoki(), getSession(), handle, CKA_ID, id);
			if (keyType == CKK_BELT) {
				return new SecretKeyBelT(getVirtualSlotId(), id);
			}
			return new SecretKeyGOST_28147_89(getVirtualSlotId(), id);
		} catch (PKCS11Exception e) {
			// Token errors during unwrap are reported as InvalidKeyException, whereas wrap reports
			// them as ProviderException.
			throw new InvalidKeyException(e.getMessage(), e);
		} finally {
			// The session is released on every path, including the failed lookup above.
			release();
		}
	}

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		throw new NoSuchAlgorithmException("No modes supported.");
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		throw new NoSuchPaddingException("No padding supported.");
	}

	@Override
	protected int engineGetBlockSize() {
		// Block size, output size, IV and parameters all return empty values, and every data
		// operation below throws.
		return 0;
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		return 0;
	}

	@Override
	protected byte[] engineGetIV() {
		return null;
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		return null;
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
		throw new UnsupportedOperationException();
	}
}

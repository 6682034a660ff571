/*
 * Turns key specifications into belt key objects on a PKCS#11 token and back, working through one
 * shared Pkcs11Common. engineGenerateSecret either wraps a Pkcs11KeySpec as it is, or stores raw
 * bytes as a new object on the default token, gives it a generated CKA_ID and returns a key naming
 * it. engineGetKeySpec reverses this by finding the object through the key's template and reading
 * CKA_VALUE. Three protected hooks (key type, key creation and instance check) let a subclass
 * reuse the whole flow for another key type.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.LoginController;
import by.peltelin.crypto.pkcs11.provider.PeltelinProvider;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Common;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.ProviderDependent;
import by.peltelin.crypto.pkcs11.provider.SecretKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.provider.Pkcs11KeySpec;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidKeyException;
import java.security.ProviderException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

/**
 * Secret key factory for belt keys on a PKCS#11 token: a {@link Pkcs11KeySpec} names a key already
 * on the token, a {@link SecretKeySpec} puts the key value on the provider's token.
 */
public abstract class SecretKeyFactoryBelT extends SecretKeyFactorySpi
		implements ProviderDependent, PKCS11Constants, BignExtensions {

	/**
	 * One Pkcs11Common serves every call on this instance. Each token action first sets its
	 * virtual slot, and that slot stays set for the next call.
	 */
	private Pkcs11Common pkcs11Common = new Pkcs11Common(true);

	/**
	 * Hooks used by the methods below: the key type written into created objects, the key class
	 * built for an id, and the instance check of engineGetKeySpec. A subclass overrides all three
	 * together.
	 */
	protected long getKeyType() {
		return CKK_BELT;
	}

	protected SecretKeyAbstr createSecretKey(long virtualSlotId, byte[] id) {
		return new SecretKeyBelT(virtualSlotId, id);
	}

	protected boolean isFactoryKey(SecretKey secretKey) {
		return secretKey instanceof SecretKeyBelT;
	}

	@Override
	protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineGenerateSecret(" + keySpec + ")");
		}
		// Gives the shared object a slot only if none is set yet. A Pkcs11KeySpec is then returned
		// without touching the token.
		initVirtualSlot();
		if (keySpec instanceof Pkcs11KeySpec) {
			Pkcs11KeySpec skSpec = (Pkcs11KeySpec) keySpec;
			return createSecretKey(skSpec.getVirtualSlotId(), skSpec.getId());
		}
		if (!(keySpec instanceof SecretKeySpec)) {
			throw new InvalidKeySpecException("Unsupported key specification.");
		}
		final byte[] value = ((SecretKeySpec) keySpec).getEncoded();
		// Raw key bytes are always stored on the provider's default token, overriding any slot
		// left from an earlier call.
		pkcs11Common.setVirtualSlotId(getProvider().getDefaultVirtualToken().getVirtualSlotId());
		return (SecretKey) LoginController.doReleasableAction(pkcs11Common, new LoginController.Action() {
			@Override
			public Object doAction() throws PKCS11Exception {
				// The object is created before it has an id, because the id comes from
				// generateSecretKeyId using the new handle. Writing that id back as CKA_ID lets
				// the returned key, which holds only slot and id, name the object.
				TemplateBuilder tb = BignUtils.buildSecretKeyTemplate(getKeyType()).append(CKA_VALUE, value);
				long handle = Pkcs11Tool.createObject(pkcs11Common.getCryptoki(), pkcs11Common.getSession(),
						tb.toCkAttributeArray());
				byte[] id = BignUtils.generateSecretKeyId(pkcs11Common.getCryptoki(), pkcs11Common.getSession(), handle);
				Pkcs11Tool.setAttributeValue(pkcs11Common.getCryptoki(), pkcs11Common.getSession(), handle, CKA_ID, id);
				return createSecretKey(pkcs11Common.getVirtualSlotId(), id);
			}
		});
	}

	@Override
	protected KeySpec engineGetKeySpec(SecretKey secretKey, Class keyClass) throws InvalidKeySpecException {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineGetKeySpec(" + Util.getClassName(secretKey) + ", " + keyClass + ")");
		}
		// Only keys of this factory's own class pass: a SecretKeyGeneric is rejected by the belt
		// factory, and a SecretKeyBelT by the generic one.
		if (!isFactoryKey(secretKey)) {
			throw new InvalidKeySpecException("Invalid secret key instance.");
		}
		final SecretKeyAbstr key = (SecretKeyAbstr) secretKey;
		if (Pkcs11KeySpec.class.isAssignableFrom(keyClass)) {
			return new Pkcs11KeySpec(key.getVirtualSlotId(), key.getId());
		}
		if (!SecretKeySpec.class.isAssignableFrom(keyClass)) {
			throw new InvalidKeySpecException("Unsupported key specification.");
		}
		// The value is read from the key's own token.
		pkcs11Common.setVirtualSlotId(key.getVirtualSlotId());
		return (KeySpec) LoginController.doReleasableAction(pkcs11Common, new LoginController.Action() {
			@Override
			public Object doAction() throws PKCS11Exception {
				long handle = Pkcs11Tool.findObject(pkcs11Common.getCryptoki(), pkcs11Common.getSession(),
						key.getCkTemplate().toCkAttributeArray());
				// A zero handle means no object matched the key's template; this is reported as a
				// ProviderException, not an InvalidKeySpecException.
				if (handle == 0L) {
					throw new ProviderException("Failed to find any secret key on token with the specified id.");
				}
				byte[] value = Pkcs11Tool.getAttributeValueBLOB(pkcs11Common.getCryptoki(), pkcs11Common.getSession(),
						handle, CKA_VALUE);
				return new SecretKeySpec(value, key.getAlgorithm());
			}
		});
	}

	@Override
	protected SecretKey engineTranslateKey(SecretKey secretKey) throws InvalidKeyException {
		throw new UnsupportedOperationException();
	}

	public abstract PeltelinProvider getProvider();

	/**
	 * Treats slot id zero as not yet chosen; once set, later calls keep whatever slot the last
	 * action used.
	 */
	private void initVirtualSlot() {
		if (pkcs11Common.getTheVirtualSlotId() == 0) {
			pkcs11Common.setVirtualSlotId(getProvider().getDefaultVirtualToken().getVirtualSlotId());
		}
	}
}

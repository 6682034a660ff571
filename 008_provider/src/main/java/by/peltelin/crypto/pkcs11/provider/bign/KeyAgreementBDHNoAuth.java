/*
 * Derives a shared secret key on a PKCS#11 token with the CKM_BDH_NOAUTH mechanism, from a local
 * ephemeral private key and the other party's public value. Calls must go in the order init, one
 * doPhase, then generateSecret(algorithm), and the state field tracks this. init stores the
 * private key and an optional key-generation template. doPhase runs C_DeriveKey and tags the new
 * token key with a generated CKA_ID. generateSecret turns that id into a SecretKey through this
 * provider's SecretKeyFactory, then destroys the ephemeral key and clears all fields.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;
import by.peltelin.crypto.pkcs11.provider.KeyAgreementAbstr;
import by.peltelin.crypto.pkcs11.provider.LoginController;
import by.peltelin.crypto.pkcs11.provider.Pkcs11ParametersFactory;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.provider.Pkcs11KeySpec;
import by.peltelin.crypto.provider.PublicVA;
import by.peltelin.crypto.provider.PublicVB;

import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;

public abstract class KeyAgreementBDHNoAuth extends KeyAgreementAbstr implements BignExtensions {

	/**
	 * engineInit moves to state 1 from any state, engineDoPhase moves 1 to 2, and a successful
	 * engineGenerateSecret(String) moves 2 to 0. Calling doPhase or generateSecret in any other
	 * state throws IllegalStateException.
	 */
	private final static int STATE_NOOPERATION_PERFORMED = 0;
	private final static int STATE_INIT_PERFORMED = 1;
	private final static int STATE_DOPHASE_PERFORMED = 2;

	private PrivateKeyBdhEphemer privateKey;
	private int mechanismType;
	private TemplateBuilder paramTemplate;
	private int state = STATE_NOOPERATION_PERFORMED;
	/**
	 * Holds the PublicVA or PublicVB value in reversed byte order and is passed as the derivation
	 * mechanism's parameter.
	 */
	private byte[] otherPartyPublicValue;
	/**
	 * Holds only the slot and CKA_ID of the derived token key, not its bytes.
	 */
	private Pkcs11KeySpec secretKeySpec;

	@Override
	protected Key engineDoPhase(Key key, final boolean lastPhase) throws InvalidKeyException, IllegalStateException {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineDoPhase(" + Util.getClassName(key) + ", " + lastPhase + ")");
		}
		if (state != STATE_INIT_PERFORMED) {
			throw new IllegalStateException("KeyAgreement algorithm not initialized.");
		}
		// Only one phase is accepted: state becomes 2 afterwards, so a second call throws.
		// lastPhase is never read, and the method always returns null.
		initPublicKey(key);
		LoginController.doReleasableAction(pkcs11Common, new LoginController.VoidAction() {

			@Override
			public void doAction() throws PKCS11Exception {

				KeyAgreementBDHNoAuth.this.doPhaseInner();

			}
		});

		state = STATE_DOPHASE_PERFORMED;
		return null;
	}

	private void doPhaseInner() throws PKCS11Exception {
		Pkcs11KeySpec result = null;
		CK_MECHANISM mechanism = new CK_MECHANISM();
		mechanism.mechanism = mechanismType;
		mechanism.pParameter = otherPartyPublicValue;

		result = deriveInner(mechanism, privateKey.getHandle());

		secretKeySpec = result;
	}

	private Pkcs11KeySpec deriveInner(CK_MECHANISM mechanism, final long keyHandle) throws PKCS11Exception {
		Pkcs11KeySpec result = null;
		long secrteKeyHandle = getCryptoki().C_DeriveKey(getSession().getSessionId(), mechanism,
				keyHandle, getSecretKeyTpl().toCkAttributeArray());
		// The new key gets an id from BignUtils for its handle, and that id is written back as
		// CKA_ID. The returned spec carries this id and the slot rather than the handle.
		byte[] keyId = BignUtils.generateSecretKeyId(getCryptoki(), getSession(), secrteKeyHandle);

		Pkcs11Tool.setAttributeValue(getCryptoki(), getSession(), secrteKeyHandle, PKCS11Constants.CKA_ID, keyId);

		result = new Pkcs11KeySpec(getVirtualSlotId(), keyId);
		return result;
	}

	private TemplateBuilder getSecretKeyTpl() {
		// The derived key's type is always CKK_GOST_28147_89, whatever algorithm generateSecret is
		// later asked for, and the attributes from init's parameter spec are appended.
		TemplateBuilder tb = BignUtils.buildSecretKeyTemplate(CKK_GOST_28147_89);
		return tb.append(paramTemplate);
	}

	/**
	 * Either role's public value is accepted; a null key or any other type fails with
	 * InvalidKeyException before any token call.
	 */
	private void initPublicKey(Key key) throws InvalidKeyException {
		if (key == null) {
			throw new InvalidKeyException("Other side public key value is null.");
		}
		if (key instanceof PublicVA) {
			byte[] otherPublicKeyValue = ((PublicVA) key).getVAValue();
			setOtherPartyPublicValue(ByteArrayUtil.reverseRet(otherPublicKeyValue));
		} else {
			if (key instanceof PublicVB) {
				byte[] otherPublicKeyValue = ((PublicVB) key).getVBValue();
				setOtherPartyPublicValue(ByteArrayUtil.reverseRet(otherPublicKeyValue));
			} else {
				throw new InvalidKeyException("Other side public key must be either PublicVA or PublicVB instance.");
			}
		}
	}

	private void setOtherPartyPublicValue(byte[] publicValue) {
		otherPartyPublicValue = publicValue;
	}

	@Override
	protected byte[] engineGenerateSecret() throws IllegalStateException {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineGenerateSecret()");
		}
		// Raw secret bytes are never returned; only engineGenerateSecret(String) gives the caller
		// a result, as a key object.
		throw new UnsupportedOperationException();
	}

	@Override
	protected SecretKey engineGenerateSecret(String algorithm) throws IllegalStateException, NoSuchAlgorithmException,
			InvalidKeyException {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineGenerateSecret(" + algorithm + ")");
		}
		SecretKey result = null;
		if (state != STATE_DOPHASE_PERFORMED) {
			throw new IllegalStateException("KeyAgreement doPhase not performed.");
		}

		try {
			if (secretKeySpec == null) {
				throw new ProviderException("Failed to generate secret key.");
			}
			SecretKeyFactory kf = SecretKeyFactory.getInstance(algorithm, getProvider());
			result = kf.generateSecret(secretKeySpec);
		} catch (InvalidKeySpecException e) {

			throw new InvalidKeyException(e.getMessage(), e);
		}

		// Cleanup happens only on success. If the factory lookup or conversion throws, state stays
		// 2 and the ephemeral key remains, so generateSecret can be called again.
		deleteEphemerKey();
		release();
		reset();

		return result;
	}

	private void deleteEphemerKey() {
		privateKey.destroy();
	}

	private void reset() {
		// Clearing mechanismType and privateKey means a new engineInit is needed before another
		// agreement.
		mechanismType = 0;
		otherPartyPublicValue = null;
		privateKey = null;
		paramTemplate = null;
		secretKeySpec = null;
		state = STATE_NOOPERATION_PERFORMED;
	}

	@Override
	protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws IllegalStateException,
			ShortBufferException {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineGenerateSecret(sharedSecret, " + offset + ")");
		}
		throw new UnsupportedOperationException();
	}

	@Override
	protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineInit(" + Util.getClassName(key) + "," + Util.getClassName(random)
					+ ")");
		}

		release();
		initPrivateKey(key);
		initRandom(random);
		// Setting state to 1 here, even in the middle of an agreement, forces a new doPhase before
		// generateSecret.
		state = STATE_INIT_PERFORMED;
	}

	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineInit(" + Util.getClassName(key) + "," + params + ","
					+ Util.getClassName(random) + ")");
		}
		release();
		initPrivateKey(key);
		initParameter(params);
		initRandom(random);
		state = STATE_INIT_PERFORMED;
	}

	private void initRandom(SecureRandom random) {
		// the random is not used in this key agreement
	}

	private void initParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
		paramTemplate = Pkcs11ParametersFactory.createKeyGenParameterCkTemplate(params);
	}

	private void initPrivateKey(Key key) throws InvalidKeyException {
		// Only an ephemeral BDH private key is accepted, and its slot becomes the slot used for
		// the derivation.
		if (key instanceof PrivateKeyBdhEphemer) {
			PrivateKeyBdhEphemer privateKey = (PrivateKeyBdhEphemer) key;
			setVirtualSlotId(privateKey.getVirtualSlotId());
			this.privateKey = privateKey;
			mechanismType = CKM_BDH_NOAUTH;
		} else {
			throw new InvalidKeyException("Invalid private key type.");
		}
	}

}

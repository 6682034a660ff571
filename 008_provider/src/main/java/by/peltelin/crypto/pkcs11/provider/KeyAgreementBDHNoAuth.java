/*
 * Derives a shared secret key on the token from an ephemeral private key and the other party's
 * public value, with no authentication step. Calls must go init, then doPhase, then
 * generateSecret(String), and the state field enforces that order. Init records the private key,
 * its slot, a fixed derive mechanism and, optionally, a parameter template. doPhase reads the
 * public value and runs C_DeriveKey. The derived key is recorded as a Pkcs11KeySpec naming it by
 * slot and a new CKA_ID. generateSecret(String) turns that spec into a SecretKey through
 * SecretKeyFactory, then destroys the ephemeral key and clears all fields.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.provider.Pkcs11KeySpec;
import by.peltelin.crypto.provider.PublicVA;
import by.peltelin.crypto.provider.PublicVB;

import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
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

public abstract class KeyAgreementBDHNoAuth extends KeyAgreementAbstr {
	/**
	 * Only engineInit sets INIT, only engineDoPhase moves INIT to DOPHASE, and a successful
	 * generateSecret(String) returns to NOOPERATION through reset.
	 */
	private static final int STATE_NOOPERATION_PERFORMED = 0;
	private static final int STATE_INIT_PERFORMED = 1;
	private static final int STATE_DOPHASE_PERFORMED = 2;

	private PrivateKeyBdhEphemer privateKey;
	private int mechanismType;
	/**
	 * Set only by the three-argument engineInit. The two-argument form leaves it unchanged, which
	 * is null after construction or reset.
	 */
	private TemplateBuilder paramTemplate;
	private int state = STATE_NOOPERATION_PERFORMED;
	private byte[] otherPartyPublicValue;
	private Pkcs11KeySpec secretKeySpec;

	@Override
	protected Key engineDoPhase(final Key key, boolean lastPhase)
			throws InvalidKeyException, IllegalStateException {
		if (Util.isDebug())
			Util.log(this.getClass().getName() + ".engineDoPhase("
					+ Util.getClassName(key) + ", " + lastPhase + ")");

		// A second doPhase fails because the state is already DOPHASE. lastPhase is not used, and
		// the method always returns null.
		if (this.state != STATE_INIT_PERFORMED) {
			throw new IllegalStateException(
					"KeyAgreement algorithm not initialized.");
		}

		// The public key is checked before any token work starts.
		this.initPublicKey(key);
		LoginController.doUnreleasableAction(this.pkcs11Common,
				new LoginController.VoidAction() {
					@Override
					public void doAction() throws PKCS11Exception {
						KeyAgreementBDHNoAuth.this.doPhaseInner();
					}
				});
		// Reached only if derivation threw nothing, so a failed doPhase leaves the state at INIT.
		this.state = STATE_DOPHASE_PERFORMED;
		return null;
	}

	private void doPhaseInner() throws PKCS11Exception {
		Pkcs11KeySpec result = null;

		CK_MECHANISM mechanism = new CK_MECHANISM();
		mechanism.mechanism = this.mechanismType;
		// The other side's raw public bytes are the mechanism parameter.
		mechanism.pParameter = this.otherPartyPublicValue;

		result = this.deriveInner(mechanism, this.privateKey.getHandle());

		this.secretKeySpec = result;
	}

	private Pkcs11KeySpec deriveInner(CK_MECHANISM mechanism, long keyHandle)
			throws PKCS11Exception {
		Pkcs11KeySpec result = null;
		try {
			// Derives from the ephemeral private key handle. The new key's attributes come from
			// getSecretKeyTpl.
			long secretKeyHandle = this.getCryptoki().C_DeriveKey(
					this.getSession().getSessionId(), mechanism, keyHandle,
					this.getSecretKeyTpl().toCkAttributeArray());

			synchronized (Pkcs11Tool.SECRET_KEY_ID_GENERATOR_LOCK) {
				byte[] keyId = Pkcs11Tool.generateSecretKeyId(this
						.getCryptoki(), this.getSession(), secretKeyHandle);
				Pkcs11Tool.setAttributeValue(this.getCryptoki(), this
						.getSession(), secretKeyHandle,
						CKA_ID, keyId);
				// The spec stores slot and CKA_ID rather than the handle, so the key can be found
				// again after release.
				result = new Pkcs11KeySpec(this.getVirtualSlotId(), keyId);
			}
		} finally {
			// Runs on success and on failure, so the session resources are freed before
			// generateSecret is called.
			this.release();
		}
		return result;
	}

	private TemplateBuilder getSecretKeyTpl() {
		// vendor-defined key type 0x8E000000
		TemplateBuilder tb = KeyGeneratorAbstr
				.buildCkTemplate(-1912602624);
		return tb.append(this.paramTemplate);
	}

	private void initPublicKey(Key key) throws InvalidKeyException {
		if (key == null) {
			throw new InvalidKeyException(
					"Other side public key value is null.");
		}

		// PublicVA is tested first, so a key implementing both interfaces supplies its VA value.
		if (key instanceof PublicVA) {
			byte[] otherPublicKeyValue = ((PublicVA) key).getVAValue();
			this.setOtherPartyPublicValue(otherPublicKeyValue);
		} else if (key instanceof PublicVB) {
			byte[] otherPublicKeyValue = ((PublicVB) key).getVBValue();
			this.setOtherPartyPublicValue(otherPublicKeyValue);
		} else {
			throw new InvalidKeyException(
					"Other side public key must be either PublicVA or PublicVB instance.");
		}
	}

	private void setOtherPartyPublicValue(byte[] publicValue) {
		this.otherPartyPublicValue = publicValue;
	}

	@Override
	protected byte[] engineGenerateSecret() throws IllegalStateException {
		if (Util.isDebug())
			Util.log(this.getClass().getName() + ".engineGenerateSecret()");
		// Raw secret bytes are never exposed. This throws regardless of state.
		throw new UnsupportedOperationException();
	}

	@Override
	protected SecretKey engineGenerateSecret(String algorithm)
			throws IllegalStateException, NoSuchAlgorithmException,
			InvalidKeyException {

		if (Util.isDebug())
			Util.log(this.getClass().getName() + ".engineGenerateSecret("
					+ algorithm + ")");
		SecretKey result = null;

		if (this.state != STATE_DOPHASE_PERFORMED) {
			throw new IllegalStateException("KeyAgreement doPhase not performed.");
		}

		try {
			// Guards the case where doPhase completed without storing a spec.
			if (this.secretKeySpec == null) {
				throw new ProviderException("Failed to generate secret key.");
			}

			// getInstance searches the installed providers, and a NoSuchAlgorithmException passes
			// through unchanged. In both failure paths the cleanup below is skipped, so the state
			// stays DOPHASE and the call can be repeated.
			SecretKeyFactory kf = SecretKeyFactory.getInstance(algorithm);
			result = kf.generateSecret(this.secretKeySpec);
		} catch (InvalidKeySpecException e) {
			// The new exception carries no message or cause.
			throw new InvalidKeyException();
		}

		// This must run before reset, which nulls privateKey.
		this.deleteEphemerKey();
		this.release();
		this.reset();

		return result;
	}

	private void deleteEphemerKey() {
		this.privateKey.destroy();
	}

	private void reset() {
		this.mechanismType = 0;
		this.otherPartyPublicValue = null;
		this.privateKey = null;
		this.paramTemplate = null;
		this.secretKeySpec = null;
		this.state = STATE_NOOPERATION_PERFORMED;
	}

	@Override
	protected int engineGenerateSecret(byte[] sharedSecret, int offset)
			throws IllegalStateException, ShortBufferException {
		if (Util.isDebug())
			Util.log(this.getClass().getName()
					+ ".engineGenerateSecret(sharedSecret, " + offset + ")");

		return 0;
	}

	@Override
	protected void engineInit(Key key, SecureRandom random)
			throws InvalidKeyException {
		if (Util.isDebug())
			Util.log(this.getClass().getName() + ".engineInit("
					+ Util.getClassName(key) + ","
					+ Util.getClassName(random) + ")");
		// Discards resources held from any earlier use before the new key is taken.
		this.release();
		this.initPrivateKey(key);
		this.initRandom(random);

		// Set last, so an invalid key or parameter leaves the state as it was.
		this.state = STATE_INIT_PERFORMED;
	}

	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec paramSpec,
			SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		if (Util.isDebug())
			Util.log(this.getClass().getName() + ".engineInit("
					+ Util.getClassName(key) + "," + paramSpec + ","
					+ Util.getClassName(random) + ")");
		this.release();
		this.initPrivateKey(key);
		this.initParameter(paramSpec);
		this.initRandom(random);

		this.state = STATE_INIT_PERFORMED;
	}

	private void initRandom(SecureRandom random) {
	}

	private void initParameter(AlgorithmParameterSpec paramSpec)
			throws InvalidAlgorithmParameterException {
		this.paramTemplate = Pkcs11ParametersFactory
				.createKeyGenParameterCkTemplate(paramSpec);
	}

	/**
	 * The session uses the slot recorded in the private key, not a default slot. Any other key
	 * type throws before any field changes.
	 */
	private void initPrivateKey(Key key) throws InvalidKeyException {
		if (key instanceof PrivateKeyBdhEphemer) {
			PrivateKeyBdhEphemer privateKey = (PrivateKeyBdhEphemer) key;
			this.setVirtualSlotId(privateKey.getVirtualSlotId());
			this.privateKey = privateKey;
			// vendor-defined derive mechanism 0x8E000015
			this.mechanismType = -1912602603;
		} else {
			throw new InvalidKeyException("Invalid private key type.");
		}
	}
}

/*
 * Runs a one-way BDH key agreement on a PKCS#11 token and yields the agreed secret as a key held
 * on the token. Calling init with a null key makes this object side A: its doPhase takes side B's
 * public key, copies it to a token session object, derives the secret and returns a PublicVA built
 * from the VA buffer. Calling init with a PrivateKeyAbstr makes it side B: its doPhase takes that
 * PublicVA and derives with the private key found on the token. The state field enforces the call
 * order init, then doPhase, then generateSecret(String), which puts the object back to the state
 * after init.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;
import by.peltelin.crypto.pkcs11.provider.KeyAgreementAbstr;
import by.peltelin.crypto.pkcs11.provider.LoginController;
import by.peltelin.crypto.pkcs11.provider.Pkcs11ParametersFactory;
import by.peltelin.crypto.pkcs11.provider.Pkcs11SessionObject;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.PublicKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.provider.Pkcs11KeySpec;
import by.peltelin.crypto.provider.PublicVA;

import iaik.pkcs.pkcs11.parameters.BDHOnewayParameters;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;

public abstract class KeyAgreementBDHOneWay extends KeyAgreementAbstr implements BignExtensions {

	/**
	 * State flow: 0 until engineInit succeeds, 1 after init or after a secret is taken, 2 after
	 * doPhase; doPhase requires 1 and generateSecret(String) requires 2.
	 */
	private static final int STATE_NOOPERATION_PERFORMED = 0;
	private static final int STATE_INIT_PERFORMED = 1;
	private static final int STATE_DOPHASE_PERFORMED = 2;
	
	/**
	 * True when init got a null key; initPublicKey uses it to pick which kind of peer key doPhase
	 * expects, and doPhaseInner uses it to pick which handle derives.
	 */
	private boolean sideA;
	private boolean isSideA() { return sideA; }
	private boolean isSideB(){ return !sideA; }
	private void setSideA() { this.sideA = true; } 
	private void setSideB() { this.sideA = false; } 

	private int state = STATE_NOOPERATION_PERFORMED;
	private PublicKeyAbstr publicKeySideB;
	private Pkcs11SessionObject sessionPublicKeySideB;
	/**
	 * VA buffer passed as the mechanism parameter: on side A a zero-filled array as long as side
	 * B's key value, on side B the value taken from side A's PublicVA.
	 */
	private byte[] va;
	private PrivateKeyAbstr privateKeySideB;
	private Pkcs11SessionObject sessionPrivateKeySideB;
	private PublicVA publicKeySideA;
	private int mechanismType;
	/**
	 * Key-generation attribute template built from the init parameter spec and appended to every
	 * derived secret key template.
	 */
	private TemplateBuilder parameterTemplate;

	/**
	 * Result of the last doPhase, consumed and cleared by engineGenerateSecret(String).
	 */
	private Pkcs11KeySpec secretKeySpec;
	
	private PublicKeyAbstr getPublicKeySideB() {
		return publicKeySideB;
	}

	private void setPublicKeySideB(PublicKeyAbstr otherPublicKey) {
		this.publicKeySideB = otherPublicKey;
	}

	private Pkcs11SessionObject getSessionPublicKeySideB() {
		return sessionPublicKeySideB;
	}

	private void setSessionPublicKeySideB(Pkcs11SessionObject sessionOtherPublicKey) {
		this.sessionPublicKeySideB = sessionOtherPublicKey;
	}

	private byte[] getVA() {
		return va;
	}

	private void setVA(byte[] va) {
		this.va = va;
	}

	private void setPublicKeySideA(PublicVA publicKey){
		this.publicKeySideA = publicKey;
	}
	
	private PublicVA getPublicKeySideA(){
		return this.publicKeySideA;
	}

	private PrivateKeyAbstr getPrivateKeySideB() {
		return privateKeySideB;
	}

	private void setPrivateKeySideB(PrivateKeyAbstr key) {
		this.privateKeySideB = key;
	}

	private Pkcs11SessionObject getSessionPrivateKeySideB() {
		return sessionPrivateKeySideB;
	}

	private void setSessionPrivateKeySideB(Pkcs11SessionObject key) {
		this.sessionPrivateKeySideB = key;
	}

	private void setMechanismType(int mechanismType) {
		this.mechanismType = mechanismType;
	}

	private int getMechanismType() {
		return this.mechanismType;
	}

	/**
	 * Builds a fresh template on each call from the GOST 28147-89 secret key attributes followed
	 * by the init parameters, so initParameter must have run before any derivation.
	 */
	private TemplateBuilder getSecretKeyTpl () {
		TemplateBuilder tb = BignUtils.buildSecretKeyTemplate(CKK_GOST_28147_89);
		return  tb.append(parameterTemplate);
	}
	

	@Override
	protected void engineInit(final Key key, SecureRandom random) throws InvalidKeyException {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineInit(" + Util.getClassName(key) + "," + Util.getClassName(random) + ")");
		}
		// Only the three-argument init is supported; this form always throws.
		throw new UnsupportedOperationException();
	}

	@Override
	protected void engineInit(final Key key, final AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineInit(" + Util.getClassName(key) + "," + params + "," + Util.getClassName(random) + ")");
		}

		
		release();
		
		initParameter(params);
		
		initRandom(random);
		
		// The token work runs inside a LoginController action; the checked InvalidKeyException
		// cannot leave doAction, so it is stored with setException and rethrown once the call
		// returns.
		LoginController.LoginExceptionVoidAction action = new LoginController.LoginExceptionVoidAction(){
			public void doAction() throws PKCS11Exception{
				try {
					initPrivateKey(key);
				} catch (InvalidKeyException e) {
					setException(e);
				}
			}
		};
		
		LoginController.doUnreleasableAction(pkcs11Common, action);
		if (action.getException() != null) {
			throw (InvalidKeyException) action.getException();
		}

		// Reached only when every step above succeeded, so a failed init never sets state 1 here.
		state = STATE_INIT_PERFORMED;
		
	}

	private void initParameter(AlgorithmParameterSpec algorithmparameterspec) throws InvalidAlgorithmParameterException{
		parameterTemplate = Pkcs11ParametersFactory.createKeyGenParameterCkTemplate(algorithmparameterspec);
	}

	@Override
	protected Key engineDoPhase(final Key key, boolean lastPhase) throws InvalidKeyException, IllegalStateException {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineDoPhase(" + Util.getClassName(key) + ", " + lastPhase + ")");
		}
		
		Key result = null;
		
		// doPhase is allowed again after generateSecret(String) resets the state to 1, so one
		// initialised object can run several agreements.
		if (state != STATE_INIT_PERFORMED) {
			throw new IllegalStateException("KeyAgreement algorithm not initialized.");
		}
		
		LoginController.LoginExceptionAction action = new LoginController.LoginExceptionAction() {
			public Object doAction() throws PKCS11Exception{
				try {
					initPublicKey(key);
					doPhaseInner();
					// Side A gets the PublicVA built in doPhaseInner; on side B this returns
					// whatever publicKeySideA holds, and this class sets that field only on the
					// side A path.
					return getPublicKeySideA();
				} catch (InvalidKeyException e) {
					setException(e);
					return null;
				}
			}
		};
		
		result = (Key)LoginController.doUnreleasableAction(pkcs11Common, action);
		if (action.getException() != null) {
			throw (InvalidKeyException) action.getException();
		}
		
		state = STATE_DOPHASE_PERFORMED;
				
		return result;
	}

	/**
	 * Side A consumes side B's public key and side B consumes side A's PublicVA; sideA is fixed by
	 * the last init.
	 */
	private void initPublicKey(Key key) throws InvalidKeyException, PKCS11Exception {
		if (isSideA()) {
			initPublicKeySideB(key);
		} else if (isSideB()) {
			initPublicKeySideA(key);
		}
	}

	private void initPublicKeySideB(Key keySideB) throws InvalidKeyException, PKCS11Exception {
		if (Util.isDebug()) {
			Util.log("initPublicKeySideB");
		}
		if (keySideB == null) {
			throw new InvalidKeyException("Side B public key is null.");
		}

		//virtual slot id for side B keys is determined after not null keySideB check
		initVirtualSlot();

		PublicKeyAbstr pkSideB = getPublicKeySideB(keySideB);
		
		setPublicKeySideB(pkSideB);

		byte[] bdhValue = getPublicKeyBDHValue(getPublicKeySideB());
		
		// Allocates a zero-filled buffer of the same length as side B's BDH value, so an n-byte
		// value gives an n-byte buffer; it becomes the VA parameter and later the PublicVA
		// payload.
		byte[] va = new byte[bdhValue.length];
		if (Util.isDebug()) {
			// At this point the logged buffer is still the freshly allocated zero array.
			Util.log("publicVa: " + ByteArrayUtil.toHexString(va));
		}

		setVA(va);

		// Side B's public key is created as a token object so that C_DeriveKey can use its handle.
		setSessionPublicKeySideB(getSessionKey(getPublicKeySideB()));

		// On side A the mechanism comes from the public key's algorithm name; on side B
		// initPrivateKeySideB sets it from the token key type.
		setMechanismType(getMechanism(getPublicKeySideB()));
	}
	

	private void initPublicKeySideA(Key keySideA) throws InvalidKeyException {
		if (Util.isDebug()) {
			Util.log("initPublicKeySideA");
		}
		if (keySideA == null) {
			throw new InvalidKeyException("Side A public key is null.");
		}

		// Only PublicVA is accepted, the type that side A's doPhase returns.
		if (keySideA instanceof PublicVA){
			byte[] vaValue = ((PublicVA)keySideA).getVAValue();
			if (Util.isDebug()) {
				Util.log("publicVa: " + vaValue);
			}

			setVA(vaValue);
		} else {
			throw new InvalidKeyException("Side A public key must be a PublicVA instance.");
		}
	}

	private int getMechanism(PublicKeyAbstr pkSideB) throws InvalidKeyException {
		int result = 0;
		String keyAlg = pkSideB.getAlgorithm();
		if (keyAlg == null) {
			throw new InvalidKeyException("Side B public key algorithm is null.");
		}

		// Both accepted algorithm names map to the same mechanism; a null name or any other name
		// fails.
		if (keyAlg.equals("Bdh")) {
			result = CKM_BDH_ONESIDE;
		} else if (keyAlg.equals("AvCompoundBdsHash")) {
			result = CKM_BDH_ONESIDE;
		} else {
			throw new InvalidKeyException("Invalid side B public key type.");
		}
		return result;
	}

	private byte [] getPublicKeyBDHValue(PublicKeyAbstr pkSideB) throws InvalidKeyException{
		byte [] result = null;
		if (pkSideB instanceof PublicKeyBdh) {
			result = ((PublicKeyBdh)pkSideB).getKeyValue();
		} else if (pkSideB instanceof PublicKeyAvCompoundBdsHash){
			result = ((PublicKeyAvCompoundBdsHash)pkSideB).getKeyValue();
		} else {
			throw new InvalidKeyException("Invalid side B public key type.");	
		}
		
		if (result == null){
			throw new InvalidKeyException("Side B BDH public key is null.");
		}
		
		return result;
	}

	/**
	 * Uses the key as it is when it is already a PublicKeyBdh or PublicKeyAvCompoundBdsHash;
	 * otherwise rebuilds it from its encoding on the current virtual slot and checks the class
	 * again.
	 */
	private PublicKeyAbstr getPublicKeySideB(Key key) throws InvalidKeyException {
		PublicKeyAbstr result = null;
		
		result = determinePublicKeySideB(key);
		if (result == null) {
			PublicKey publicKeyTmp;
			try {
				publicKeyTmp = PublicKeyAbstr.generate(((PublicKey) key).getEncoded(), getVirtualSlotId());
				result = determinePublicKeySideB(publicKeyTmp);
			} catch (IOException e) {
				// Decoding failures are rethrown as InvalidKeyException carrying only the message.
				throw new InvalidKeyException(e.getMessage());
			} catch (NoSuchAlgorithmException e) {
				throw new InvalidKeyException(e.getMessage());
			}
		}

		if (result == null) {
			throw new InvalidKeyException("Invalid side B public key type.");
		}

		return result;
	}

	private PublicKeyAbstr determinePublicKeySideB(Key key) throws InvalidKeyException {
		PublicKeyAbstr result = null;
		if (key instanceof PublicKeyBdh) {
			result = (PublicKeyBdh) key;
		} else if (key instanceof PublicKeyAvCompoundBdsHash) {
			result = (PublicKeyAvCompoundBdsHash) key;
		}
		return result;
	}

	private Pkcs11SessionObject getSessionKey(PublicKeyAbstr publicKey) throws PKCS11Exception {
		Pkcs11SessionObject result = null;
		// Creates rather than searches: each side A doPhase adds a new object in the current
		// session, built from the key's template.
		long publicKeyHandle = Pkcs11Tool.createObject(getCryptoki(), getSession(), publicKey.getCkTemplate().toCkAttributeArray());
		result = new Pkcs11SessionObject(getVirtualSlotId(), publicKeyHandle);
		return result;
	}

	private void doPhaseInner() throws PKCS11Exception{
		Pkcs11KeySpec result = null;
		CK_MECHANISM mechanism = new CK_MECHANISM();
		
		mechanism.mechanism = getMechanismType();
		// The VA array goes to the token through BDHOnewayParameters; both sides use the same
		// mechanism value.
		mechanism.pParameter = new BDHOnewayParameters(getVA()).getPKCS11ParamsObject();

		if (isSideB()) {
			// Side B derives from its private key handle; side A derives from the session copy of
			// side B's public key and then wraps the VA array in a PublicVA for side B.
			result = deriveInner(mechanism, getSessionPrivateKeySideB().getHandle());
		} else {
			result = deriveInner(mechanism, getSessionPublicKeySideB().getHandle());
			PublicVA publicKey = new PublicVA(getVA());
			setPublicKeySideA(publicKey);
		}
		
		secretKeySpec = result;
	}
	
	private Pkcs11KeySpec deriveInner (final CK_MECHANISM mechanism, final long keyHandle) throws PKCS11Exception {
		return (Pkcs11KeySpec)LoginController.doReleasableAction(pkcs11Common, new LoginController.Action(){
			public Object doAction() throws PKCS11Exception{
				// Derives a secret key on the token, then gives it a generated CKA_ID; the
				// returned spec names the key by virtual slot and that id, not by handle.
				long secretKeyHandle = getCryptoki().C_DeriveKey(getSession().getSessionId(), mechanism, keyHandle, getSecretKeyTpl().toCkAttributeArray());
				byte[] keyId = BignUtils.generateSecretKeyId(getCryptoki(), getSession(), secretKeyHandle);
				Pkcs11Tool.setAttributeValue(getCryptoki(), getSession(), secretKeyHandle, CKA_ID, keyId);
				return new Pkcs11KeySpec(getVirtualSlotId(), keyId);
			}
		});
	}

	@Override
	protected byte[] engineGenerateSecret() throws IllegalStateException {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineGenerateSecret()");
		}
		
		throw new UnsupportedOperationException();
	}

	@Override
	protected SecretKey engineGenerateSecret(String algorithm) throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineGenerateSecret(" + algorithm + ")");
		}
		
		SecretKey result = null;
		
		if (state != STATE_DOPHASE_PERFORMED) {
			throw new IllegalStateException("KeyAgreement doPhase not performed.");
		}
		
		try {
			
			// A null spec here means doPhase ran but left no result, and it is reported as a
			// ProviderException.
			if (secretKeySpec == null){
				throw new ProviderException ("Failed to generate secret key.");
			}
			
			// The spec is handed to the factory for the requested algorithm, taken from this key
			// agreement's provider.
			SecretKeyFactory kf = SecretKeyFactory.getInstance(algorithm, getProvider());
			result = kf.generateSecret(secretKeySpec);
		} catch (InvalidKeySpecException e) {
			// The key spec error is rethrown without a message or cause.
			throw new InvalidKeyException();
		}
		
		// clear the key spec from the last doPhase
		
		secretKeySpec = null;
		// Back to state 1: another doPhase can follow without a new init, while a second
		// generateSecret throws.
		state = STATE_INIT_PERFORMED;
		
		return result;
	}

	@Override
	protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws IllegalStateException, ShortBufferException {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineGenerateSecret(sharedSecret, offset)");
		}
		
		throw new UnsupportedOperationException();
	}
	
	private void initRandom(SecureRandom random){
		//using secure random is not implemented
	}
	
	private void initPrivateKey(Key key) throws InvalidKeyException, PKCS11Exception {
		
		// A null key selects side A, which needs no private key; any non-null key makes this side
		// B.
		if (key == null) {
			setSideA();
			return;
		}

		setSideB();
		initPrivateKeySideB(key);
	
	}
	
	private void initPrivateKeySideB(Key key) throws InvalidKeyException, PKCS11Exception{
		PrivateKeyAbstr pkSideB = null;
		
		if (key instanceof PrivateKeyAbstr) {
			pkSideB = (PrivateKeyAbstr) key;
			
			// Side B takes its virtual slot from the private key, so the session work runs where
			// that key lives.
			setVirtualSlotId(pkSideB.getVirtualSlotId());
			
			setPrivateKeySideB(pkSideB);

			setSessionPrivateKeySideB(getSessionKey(pkSideB));

			// The mechanism is chosen from the token's CKA_KEY_TYPE for the found key, not from
			// the Java key class.
			setMechanismType(getMechanism(getSessionPrivateKeySideB()));

		} else {
			throw new InvalidKeyException("Invalid side B private key type.");
		}
	}

	private int getMechanism(Pkcs11SessionObject pkSideB) throws PKCS11Exception, InvalidKeyException {
		int result = 0;
		long keyHandle = pkSideB.getHandle();
		// 256 = CKA_KEY_TYPE
		long keyTypeLong = Pkcs11Tool.getAttributeValueLong(getCryptoki(), getSession(), keyHandle, CKA_KEY_TYPE);
		// The long key type is narrowed to int before it is compared with the key type constants.
		int keyType = (new Long(keyTypeLong)).intValue();
		// vendor-defined key types accepted for the side B private key
		if (keyType == CKK_BDH){
			result = CKM_BDH_ONESIDE;
		} else if (keyType == CKK_COMPOUND_BDS) {
			result = CKM_BDH_ONESIDE;
		} else if (keyType == CKK_COMPOUND_BDS_WITH_HASH) { 
			result = CKM_BDH_ONESIDE;
		} else {
			throw new InvalidKeyException("Invalid side B private key type.");
		}
		
		return result;
	}

	private Pkcs11SessionObject getSessionKey(PrivateKeyAbstr privateKey) throws PKCS11Exception{
		
		Pkcs11SessionObject result = null;
		
		// Searches the token using the private key's template; a zero handle means nothing
		// matched.
		long privateKeyHandle = Pkcs11Tool.findObject(getCryptoki(), getSession(), privateKey.getCkTemplate().toCkAttributeArray());
		// If nothing was found and checkLoginLost reports a lost login, the search runs once more;
		// a second zero ends in ProviderException.
		if ((privateKeyHandle == 0) && getVirtualToken().checkLoginLost()){
			privateKeyHandle = Pkcs11Tool.findObject(getCryptoki(), getSession(), privateKey.getCkTemplate().toCkAttributeArray());
		}
		
		if (privateKeyHandle == 0){
			throw new ProviderException("Failed to find any private key on token with the specified id and label.");
		}
		
		result = new Pkcs11SessionObject(getVirtualSlotId(), privateKeyHandle);
		return result;
	}

}

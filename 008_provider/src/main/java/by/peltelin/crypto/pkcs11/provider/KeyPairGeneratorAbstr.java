/*
 * Generates key pairs on a PKCS#11 token through the IAIK wrapper and turns the returned handles
 * into Java key objects. initialize checks a KeyPairGenParameterImpl, binds a virtual slot, and
 * stores the parameter, entropy and extractability. generateKeyPair runs generateKeyPairInternal
 * under LoginController, which seeds the token RNG, builds both templates, calls C_GenerateKeyPair
 * and passes the handles to constructKeyPair. That method hashes the public key into an identifier
 * and writes it as CKA_ID on both token objects and both Java keys. Subclasses supply key type,
 * mechanism and key classes; initialize must come before generateKeyPair.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.PeltelinExtensions;
import by.peltelin.crypto.provider.Entropy;
import by.peltelin.crypto.provider.KeyPairGenParameterImpl;
import by.peltelin.crypto.provider.MessageDigestParameterBhf;
import by.peltelin.crypto.provider.MessageDigestParameterSpec;
import by.peltelin.crypto.provider.Pkcs11KeyPairGenParameterSpec;
import by.peltelin.crypto.provider.Pkcs11MessageDigestIntf;
import by.peltelin.crypto.provider.Pkcs11SlotIntf;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import sun.security.util.ObjectIdentifier;
import sun.security.x509.X500Name;

/**
 * The base for all PeltelinCrypt Key Pair Generator implementations.
 * 
 */
public abstract class KeyPairGeneratorAbstr extends KeyPairGenerator 
		implements Pkcs11SlotIntf, Entropy, PKCS11Constants, PeltelinExtensions {
	/**
	 * Temporary distinguished name.
	 */
	@SuppressWarnings("restriction")
	public static final String PARAM_TEMP_DN = "CN=temp";
	
	/**
	 * True if the legacy BHF-based key identifier algorithm is enabled.
	 */
	private final static boolean legacyKeyIdAlgEnabled = "true".equalsIgnoreCase(
				System.getProperty("by.peltelin.crypto.provider.keypairgen.legacykeyidalg.enabled", 
									"false"));

	/**
	 * Length of key identifier in bits.
	 */
	private final static long NMC_KEY_IDENTIFIER_LENGTH = 160L;
	
	/**
	 * Initial vector to calculate the key identifier.
	 */
	@SuppressWarnings("restriction")
	public static final byte[] NMC_INIT_VECTOR = new byte[] {
			(byte)0x4E, (byte)0x4E, (byte)0x9C, (byte)0x9C, (byte)0x9C, (byte)0x9C, (byte)0x4E, (byte)0x4E,
			(byte)0x9C, (byte)0x9C, (byte)0x4E, (byte)0x4E, (byte)0x4E, (byte)0x4E, (byte)0x9C, (byte)0x9C,
			(byte)0x9C, (byte)0x9C, (byte)0x4E, (byte)0x4E, (byte)0x4E, (byte)0x4E, (byte)0x9C, (byte)0x9C,
			(byte)0x4E, (byte)0x4E, (byte)0x9C, (byte)0x9C, (byte)0x9C, (byte)0x9C, (byte)0x4E, (byte)0x4E
		};

	/**
	 * Set only by a successful initialize and null until then; createPublicKeyAttr, getSubjectEnc
	 * and constructKeyPair dereference it, so generation needs initialize first. Its parameter set
	 * OID is never null once stored, because initialize fills a missing one.
	 */
	private KeyPairGenParameterImpl parameter;
	/**
	 * DER encoding of the subject name, computed by getSubjectEnc and reused until the next initialize.
	 */
	@SuppressWarnings("restriction")
	private byte[] subjectEnc;

	/**
	 * Private copy of the parameter's entropy; when non-null it is hashed and fed to C_SeedRandom
	 * before every generation. A later initialize whose parameter has no entropy leaves the
	 * previous value in place.
	 */
	private byte[] entropy;
	/**
	 * Overwritten by every initialize; when true the private key template also asks for
	 * CKA_EXTRACTABLE true and CKA_SENSITIVE false.
	 */
	private boolean extractable;

	/**
	 * Owns the cryptoki, session and virtual slot id used by every token call here;
	 * generateKeyPair goes through a releasable LoginController action, so it is released after
	 * each generation.
	 */
	private Pkcs11Common pkcs11Common = new Pkcs11Common(true);

	protected KeyPairGeneratorAbstr(String algorithm) {
		super(algorithm);
	}
	
	public PKCS11 getCryptoki() {
		return pkcs11Common.getCryptoki();
	}
	
	public Pkcs11Session getSession() {
		return pkcs11Common.getSession();
	}
	
	@Override
	public long getVirtualSlotCount() {
		return pkcs11Common.getVirtualSlotCount();
	}
	
	@Override
	public long getVirtualSlotId() {
		return pkcs11Common.getVirtualSlotId();
	}
	
	Pkcs11VirtualToken getVirtualToken() {
		return pkcs11Common.getVirtualToken();
	}

	/**
	 * Retrieves parameter specification.
	 * @return algorithm parameter specification
	 */
	protected KeyPairGenParameterImpl getParameter() {
		return parameter;
	}
	
	void login(String password) {
		pkcs11Common.login( password );
	}

	void release() {
		pkcs11Common.release();
	}
	
	@Override
	public void setVirtualSlotId(long virtualSlotId) {
		pkcs11Common.setVirtualSlotId(virtualSlotId);
	}
	
	@SuppressWarnings("restriction")
	protected byte[] getSubjectEnc() {
		// Encoded lazily and cached until initialize clears it; with no subject name the result
		// stays null and is looked up again on each call.
		if (subjectEnc == null){
			try {
				X500Name subject = parameter.getKeySubjectName();
				if (subject != null)
					subjectEnc = subject.getEncoded();
			} catch (IOException e) {
				// The checked IOException becomes an unchecked ProviderException, keeping the
				// original as cause, because this getter declares no checked exceptions.
				ProviderException e1 = new ProviderException(e.getMessage());
				e1.initCause(e);
				throw e1;
			}
		}
		return subjectEnc;
	}
	@Override
	public void initialize(AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidAlgorithmParameterException {
		// The SecureRandom is ignored; randomness comes from the token, optionally seeded from the
		// parameter's entropy.
		initialize(params);
	}

	@Override
	public void initialize(AlgorithmParameterSpec parameter) throws InvalidAlgorithmParameterException {
		// Slot binding runs before the null and type checks, so even a null parameter binds the
		// default token's slot before it is rejected.
		initProvider(parameter);

		if (parameter == null) {
			throw new InvalidAlgorithmParameterException("Algorithm parameter is null.");
		}
		if (!(parameter instanceof KeyPairGenParameterImpl)) {
			throw new InvalidAlgorithmParameterException("Invalid algorithm parameter specification.");
		}
		
		KeyPairGenParameterImpl kpGenParam = (KeyPairGenParameterImpl) parameter;
		
		// The caller's spec object is modified in place; the base getDefaultParamSetOid throws, so
		// a missing OID fails unless a subclass overrides it.
		if (kpGenParam.getParamSetOid() == null) {
			kpGenParam.setParamSetOid(getDefaultParamSetOid());
		}
		if (kpGenParam.getKeySubjectName() != null) {
			try {
				// Encoding is tried here only to reject an unencodable subject name at initialize
				// time as InvalidAlgorithmParameterException, rather than later in getSubjectEnc.
				kpGenParam.getKeySubjectName().getEncoded();
			} catch (IOException e) {
				InvalidAlgorithmParameterException e1 = new InvalidAlgorithmParameterException(e.getMessage());
				e1.initCause(e);
				throw e1;
			}
		}
		if (kpGenParam.getEntropy() != null) {
			setEntropy(kpGenParam.getEntropy());
		}
		setExtractable(kpGenParam.isExtractable());
		// Stored only after all checks passed, so a rejected parameter leaves the earlier one
		// active; subjectEnc is cleared so the new subject is re-encoded.
		this.parameter = (KeyPairGenParameterImpl) kpGenParam;
		subjectEnc = null;
	}
	
	protected void initProvider(AlgorithmParameterSpec parameter)
			throws InvalidAlgorithmParameterException {
		// A token is chosen only while the slot id is 0; a slot fixed earlier by setVirtualSlotId
		// or a previous initialize is kept.
		if(pkcs11Common.getTheVirtualSlotId() == 0) {
			PeltelinProvider prov = (PeltelinProvider)getProvider();
			
			Pkcs11VirtualToken token;
			if(
				parameter instanceof Pkcs11KeyPairGenParameterSpec &&
				((Pkcs11KeyPairGenParameterSpec)parameter).isSoftToken()
			){
				// The soft token is requested only through a Pkcs11KeyPairGenParameterSpec flag
				// and is refused when this provider instance does not use one.
				if(!prov.isUsingSoftToken()) {
					throw new InvalidAlgorithmParameterException(
						"specified provider type does not support usage of soft token"
					);
				}
				
				token = prov.getSoftVirtualToken();
			}
			else {
				token = prov.getVirtualToken();
			}
			
			pkcs11Common.setVirtualSlotId( token.getVirtualSlotId() );
		}
	}

	protected ObjectIdentifier getDefaultParamSetOid()
			throws InvalidAlgorithmParameterException {
			// Base behaviour rejects a missing OID; subclasses can override to return a default
			// parameter set.
			throw new InvalidAlgorithmParameterException("Parameters set OID is null.");
	}

	@Override
	public KeyPair generateKeyPair() {
		// Releasable action: on CKR_USER_NOT_LOGGED_IN the generator logs in and retries, on
		// CKR_OPERATION_ACTIVE the session is reopened and retried, and pkcs11Common is released
		// afterwards in every case.
		return (KeyPair) LoginController.doReleasableAction(pkcs11Common, new LoginController.Action(){

			@Override
			public Object doAction() throws PKCS11Exception {
				return generateKeyPairInternal();
			}
			
		});
	}
	
	protected KeyPair generateKeyPairInternal() throws PKCS11Exception {
		// The entropy is not passed to the token raw; its BelT digest from this provider is the
		// seed for the current session.
		if (entropy != null) {
			try {
				MessageDigest md = MessageDigest.getInstance("BelT", getProvider());
				byte [] seed = md.digest(entropy);
				getCryptoki().C_SeedRandom(getSession().getSessionId(), seed);
			} catch (NoSuchAlgorithmException e) {
				ProviderException e1 = new ProviderException(e.getMessage());
				e1.initCause(e);
				throw e1;
			}
		}
		
		// Both builders read getSubjectEnc and the stored parameter, and subclasses may override
		// them to add attributes.
		TemplateBuilder ck_publicKeyAttr = createPublicKeyAttr();
		TemplateBuilder ck_privateKeyAttr = createPrivateKeyAttr();
                
                // Applied after both templates are built, so the parameter's label takes
                // precedence over any CKA_LABEL from the template factory.
                resetLabel(ck_privateKeyAttr, ck_publicKeyAttr);
		
		CK_MECHANISM ck_mechanism = new CK_MECHANISM();
		ck_mechanism.mechanism = getMechanism();

                if(Util.isDebug()) {
                        Util.log(
                                Util.getClassName(KeyPairGeneratorAbstr.this) + 
                                ".generateKeyPairInternal, sessionId: " + getSession().getSessionId() + 
                                ", mech: " + ck_mechanism.mechanism +
                                ", pubKeyTpl: " + Util.ckAttributesToString(ck_publicKeyAttr.toCkAttributeArray()) +
                                ", privKeyTpl: " + Util.ckAttributesToString(ck_privateKeyAttr.toCkAttributeArray())
                        );
                }
		
		// The returned array is wrapped in KeyPairHandle; constructKeyPair reads the public value
		// through it and sets CKA_ID on both handles.
		long[] keyPairHandleArray = getCryptoki().C_GenerateKeyPair(
				getSession().getSessionId(), ck_mechanism, ck_publicKeyAttr.toCkAttributeArray(), 
				ck_privateKeyAttr.toCkAttributeArray());
                
                if(Util.isDebug()) {
                        Util.log(
                                Util.getClassName(KeyPairGeneratorAbstr.this) + 
                                ".generateKeyPairInternal, generated handles: " + 
                                Arrays.toString(keyPairHandleArray)
                        );
                }

		KeyPairHandle keyPairHandle = new KeyPairHandle(keyPairHandleArray);
		return constructKeyPair(keyPairHandle);
	}
	
        private void resetLabel(TemplateBuilder... tbs) {
                // With no parameter or no label, the templates keep whatever label the factory
                // gave them.
                if(parameter == null || parameter.getLabel() == null) {
                        return;
                }
                
                for(TemplateBuilder tb : tbs) {
                        // An existing CKA_LABEL is overwritten in place with the label's UTF-8
                        // bytes, so a template never holds two labels; otherwise the label is
                        // appended.
                        CK_ATTRIBUTE attr = tb.find(CKA_LABEL);
                        
                        if(attr == null) {
                                tb.append(CKA_LABEL, parameter.getLabel());
                        }
                        else {
                                attr.pValue = Pkcs11Tool.getStringUTF8Bytes(parameter.getLabel());
                        }
                }
        }
        
	@SuppressWarnings("restriction")
	protected TemplateBuilder createPublicKeyAttr() {
		return buildPublicKeyTemplate(
			getKeyType(),
			parameter.getParamSetOid(),
			getSubjectEnc()
		);
	}
	
	@SuppressWarnings("restriction")
	protected TemplateBuilder buildPublicKeyTemplate(
		int keyType, ObjectIdentifier paramsOid, byte[] subject
	) {
		// Starts from the provider's template factory attributes for generating a public key of
		// this type, then adds the parameter set OID as a string and the subject encoding, which
		// may be null.
		TemplateBuilder tb = new TemplateBuilder();
		
		((PeltelinProvider)getProvider()).getTemplateFactory().getAttributes(
			TemplateFactory.Operation.GENERATE,
			CKO_PUBLIC_KEY,
			keyType,
			tb
		);
		
		// vendor-defined attribute holding the parameter set OID
		tb.append(-1912602606L, paramsOid.toString());
		tb.append(CKA_SUBJECT, subject);
		
		return tb;
	}

	@SuppressWarnings("restriction")
	protected TemplateBuilder createPrivateKeyAttr() {
		return buildPrivateKeyTemplate(
			getKeyType(),
			getSubjectEnc()
		);
	}
	
	@SuppressWarnings("restriction")
	protected TemplateBuilder buildPrivateKeyTemplate(int keyType,
			byte[] subject) {
		TemplateBuilder tb = new TemplateBuilder();
		
		((PeltelinProvider)getProvider()).getTemplateFactory().getAttributes(
				TemplateFactory.Operation.GENERATE,
				CKO_PRIVATE_KEY,
				keyType,
				tb
			);
		// Without the extractable flag these two attributes are left to whatever the template
		// factory supplied.
		tb.append(CKA_SUBJECT, subject);
        if (extractable) {
        	tb.append(CKA_EXTRACTABLE, true);
        	tb.append(CKA_SENSITIVE, false);
        }
		return tb;
	}

	/**
	 * Constructs a {@link KeyPair} from key handles.
	 * 
	 * @param kpHandle container of private and public key handles
	 * @return a key pair
	 */
	@SuppressWarnings("restriction")
	protected KeyPair constructKeyPair(KeyPairHandle kpHandle) throws PKCS11Exception {
		
		// Built without an identifier first, because the identifier is computed from this public
		// key.
		PublicKeyAbstr publicKey = createPublicKey(kpHandle, parameter.getParamSetOid(), null);
		
		/*
		 *  Key identifier, derived from the public key and set on both keys.
		 */
		byte[] keyIdentifier = generateKeyIdentifier(publicKey);
		
			// Writing CKA_ID to the token object gives the token key and the Java key the same
			// identifier.
			Pkcs11Tool.setAttributeValue(getCryptoki(), getSession(),
							kpHandle.getPublicKey(), CKA_ID, keyIdentifier);
		
		publicKey.setId(keyIdentifier);
		publicKey.setSubject(parameter.getKeySubjectName());
		publicKey.setLabel(parameter.getLabel());

		// The default createPrivateKey ignores the handle, so the Java private key is tied to the
		// token object only through the CKA_ID written next.
		PrivateKeyAbstr privateKey = createPrivateKey(kpHandle, parameter.getParamSetOid(), keyIdentifier);
		
			Pkcs11Tool.setAttributeValue(getCryptoki(), getSession(),
									kpHandle.getPrivateKey(), CKA_ID, keyIdentifier);
		privateKey.setId(keyIdentifier);
		privateKey.setSubject(parameter.getKeySubjectName());
		privateKey.setLabel(parameter.getLabel());

		return new KeyPair(publicKey, privateKey);
	}
	
	public static byte[] generateKeyIdentifier(PublicKeyAbstr publicKey) {
		/*
		 * The identifier is a hash of the public key: BHF over the encoded
		 * SubjectPublicKeyInfo in legacy mode, SHA1 over the key value otherwise.
		 */
		byte[] keyIdentifier = null;
		try {
			// The flag is read once at class load, so switching identifier algorithms needs a new
			// JVM.
			if(legacyKeyIdAlgEnabled) {
				MessageDigest md = MessageDigest.getInstance("BHF");
				// BHF is set to a 160-bit output with the fixed NMC_INIT_VECTOR; the digest
				// returned by getInstance must implement Pkcs11MessageDigestIntf for the cast.
				MessageDigestParameterSpec mdParam = new MessageDigestParameterBhf(
					NMC_KEY_IDENTIFIER_LENGTH, NMC_INIT_VECTOR
				);
		
				((Pkcs11MessageDigestIntf)md).setParameter(mdParam);
		
				byte[] subjectPublicKeyEnc = getPublicKeyEncoded(publicKey);
				keyIdentifier = md.digest(subjectPublicKeyEnc);
			}
			else {
				// Non-legacy mode hashes only the raw key value, not the SubjectPublicKeyInfo,
				// giving a 20-byte SHA1 identifier.
				MessageDigest md = MessageDigest.getInstance("SHA1");
				keyIdentifier = md.digest( publicKey.getEncodedKeyValue() );
			}
		} catch (IOException e) {
			throw new ProviderException("Failed to generate key pair identifier.");
		} catch (NoSuchAlgorithmException e) {
			throw new ProviderException("Failed to generate key pair identifier.");
		} catch (InvalidAlgorithmParameterException e) {
			throw new ProviderException("Failed to generate key pair identifier.");
		}
		// A null or empty digest also counts as failure, so callers always receive a non-empty
		// identifier.
		if (null == keyIdentifier || 0 == keyIdentifier.length) {
			throw new ProviderException("Failed to generate key pair identifier.");
		}
		
		return keyIdentifier;
	}

	@SuppressWarnings("restriction")
	protected static byte[] getPublicKeyEncoded(PublicKeyAbstr publicKey) throws IOException {
		return publicKey.getSubjectPublicKeyEnc();
	}

	public PublicKeyAbstr createPublicKey(KeyPairHandle kpHandle, ObjectIdentifier paramSetOid, byte[] keyIdentifier) throws PKCS11Exception {
		// The public value is read from the token's CKA_VALUE and handed to the subclass factory.
		byte[] keyValue = Pkcs11Tool.getAttributeValueBLOB(
								getCryptoki(), getSession(), kpHandle.getPublicKey(), CKA_VALUE);
		return createPublicKey(keyValue, paramSetOid, keyIdentifier);
	}
	
	abstract protected PublicKeyAbstr createPublicKey(byte[] keyValue, ObjectIdentifier paramSetOid, byte[] keyIdentifier); 
	
	protected PrivateKeyAbstr createPrivateKey(KeyPairHandle kpHandle, ObjectIdentifier paramSetOid, byte[] keyIdentifier) {
		// The handle is unused in this base version; overriding versions receive it for token
		// reads.
		return createPrivateKey(paramSetOid, keyIdentifier);
	}
	
	abstract protected PrivateKeyAbstr createPrivateKey(ObjectIdentifier paramSetOid, byte[] keyIdentifier); 
	
	/**
	 * Return the kind of key this key pair generator generates.
	 * @return key type
	 */
	abstract public int getKeyType();
	
	/**
	 * Return the mechanism this key pair generator uses
	 * @return mechanism
	 */
	abstract public int getMechanism();
	
	public byte[] getEntropy() {
		return entropy;
	}

	public void setEntropy(byte[] entropy) {
		// Keeps a copy so later changes to the caller's array do not alter seeding; a null
		// argument throws NullPointerException from clone.
		this.entropy = entropy.clone();
	}
	
	public boolean isExtractable() {
		return extractable;
	}

	public void setExtractable(boolean extractable) {
		this.extractable = extractable;
	}
}

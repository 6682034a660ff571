/*
 * Collects the fixed message texts that the provider's classes pass to the exceptions they throw,
 * as string constants on one interface. Constants are grouped by the class that raises them: each
 * group is headed by a comment naming that class, and its constants share a short name prefix.
 * Texts containing {0} or {1} are patterns in java.text.MessageFormat syntax, so the caller has to
 * supply the positional arguments before the text reads properly. The other texts are complete
 * sentences used as they stand.
 */
package by.peltelin.crypto.pkcs11.provider;

/**
 * Every field of an interface is implicitly public, static and final. A class may therefore
 * implement this interface to use the names unqualified, or refer to them as
 * ProviderExcptMessages.NAME. Each value is a compile-time constant string, so it is inlined into
 * the classes that read it, and an edited text only reaches a caller once that caller is
 * recompiled.
 */
public interface ProviderExcptMessages {
	// Authentication provider
	
	public static final String AP_CALLBACKHANDLER_UNSPEC = "CallbackHandler is not specified.";
	
	/**
	 * This is the only text in the authentication group that asks the user to repeat the
	 * operation. It describes an I/O failure while talking to the hardware device, not a missing
	 * argument.
	 */
	public static final String AP_RETRY = "Performing operation failed due to unexpected IO error while contacting hardware device. Please try again.";
	
	//AvitextePropertiesConfiguration
	public static final String APC_FILE_DOES_NOT_EXIST = "File specified in by.peltelin.crypto.providerproperties property does not exist."; 
	public static final String APC_FILE_AVPROVIDER_NOT_FOUND = "Property file avprovider.properties not found.";
	/**
	 * The single placeholder {0} is for the property file name. APC_FILE_AVPROVIDER_NOT_FOUND is
	 * the same message with the name written in.
	 */
	public static final String APC_FILE_NOT_FOUND = "Property file {0} not found.";
	/**
	 * {0} again takes the file name, here for a file that was located but could not be read in.
	 */
	public static final String APC_FAILED_TO_LOAD = "Failed to load property file {0}.";
	
	//CipherGost
	public static final String CG_NULL_SECRET_KEY = "Secret key is null.";
	public static final String CG_INVALID_OP_MODE = "Invalid operation mode.";
	/**
	 * {0} is for the rejected mode value, whereas CG_INVALID_OP_MODE above reports the problem
	 * without any detail.
	 */
	public static final String CG_UNSUPPORTED_OP_MODE = "Unsupported operation mode {0}.";
	/**
	 * This and the next text are a pair for a key search by id on the token: one for zero matches
	 * and one for more than one match.
	 */
	public static final String CG_NO_SECRET_KEY_FOUND = "Failed to find any secret key on token with the specified id.";
	public static final String CG_TOO_MANY_SECRET_KEYS_FOUND = "Too many secret keys found on token with the specified id.";
	public static final String CG_UNSUPPORTED_PADDING = "Unsupported padding algorithm.";
	public static final String CG_SHORT_BUFFER = "Output buffer is too short to hold encrypted data.";
	public static final String CG_CFB_OFB_IV_UNSPEC = "Initialization vector (IV) must be specified.";
	public static final String CG_CFB_OFB_IV_GENERATION_FAILURE = "Failed to generate initializing vector (IV).";
	public static final String CG_INVALID_SECRET_KEY_INST = "Invalid secret key instance.";
	public static final String CG_ECB_INVALID_WRAPPED_KEY_INST = "Invalid wrapped key instance.";
	public static final String CG_ECB_UNSUPPORTED_WRAPPED_KEY_ALG = "Unsupported wrapped key algorithm {0}.";
	/**
	 * Cipher.SECRET_KEY in the text is the javax.crypto.Cipher key-type constant used when
	 * unwrapping a key.
	 */
	public static final String CG_ECB_KEY_TYPE_MUSTBE = "Wrapped key type must be Cipher.SECRET_KEY.";
	
	//CallbackHandlerProtection
	public static final String CPCH_UNRECOGNIZED_CALLBACK = "Unrecognized callback. Either PasswordCallback or Pkcs11VirtualSlotCallback expected.";
	/**
	 * {0} takes the virtual token identifier, both in this text and in CPCH_UNSPEC_PWD below.
	 */
	public static final String CPCH_FAILED_TO_GET_PWD = "Failed to get password for virtual token {0}.";
	public static final String CPCH_UNSPEC_PWD = "Password for virtual token {0} unspecified.";
	
	//KeyAgreementAbstr
	public static final String KABW_SIDEA_PUBLIC_KEY_NULL = "Side A public key is null.";
	public static final String KABW_SIDEB_PUBLIC_KEY_NULL = "Side B public key is null.";
	public static final String KABW_SIDEA_INST_PUBLICVA = "Side A public key must be a PublicVA instance.";
	public static final String KABW_SIDEB_KEYALG_NULL = "Side B public key algorithm is null.";
	public static final String KABW_SIDEB_INVALI_PUBLIC_KEY = "Invalid side B public key type.";
	public static final String KABW_SIDEB_BDHPK_NULL = "Side B BDH public key is null.";
	public static final String KABW_SIDEB_INVALID_PRIVATE_KEY = "Invalid side B private key type.";
	/**
	 * This and KABW_STATE_NO_DOPHASE describe the two call-order faults of a KeyAgreement: init
	 * must come before doPhase, and doPhase must come before the secret is generated.
	 */
	public static final String KABW_STATE_NOT_INIT = "KeyAgreement algorithm not initialized.";
	public static final String KABW_STATE_NO_DOPHASE = "KeyAgreement doPhase not performed.";
	public static final String KABW_SECRET_KEY_GEN_FAILURE = "Failed to generate secret key.";
	
	//KeyPairGeneratorAbstr
	public static final String KPGA_ALG_PARAM_NULL = "Algorithm parameter is null.";
	public static final String KPGA_PARAM_SET_OID_NULL = "Parameters set OID is null.";
	public static final String KPGA_INVALID_PARAM = "Invalid algorithm parameter specification.";
	public static final String KPGA_KPID_FAILURE = "Failed to generate key pair identifier.";
	
	//KeyPairGeneratorBdsAbstr
	public static final String KPGBAB_PARAMSET_OID_FAILURE = "Failed to create parameters set OID.";
	
	//KeyPairLengthsBds
	public static final String KPLB_UNSUPPORTED_N = "Unsupported parameter N value.";
	public static final String KPLB_INVALID_BDH_PARAM = "Invalid BDH parameter type.";
	public static final String KPLB_INVALID_BDS_PARAM = "Invalid BDS parameter type.";
	
	//MessageGost
	public static final String MG_INVALID_DATA_LENGTH = "Data length must be not less than {0} bytes.";
	
	//MessageDigestBelt
	public static final String MDB_NO_PARAM_SUPPORTED = "No algorithm parameters supported.";
	public static final String MDB_INVALID_PARAM = "Invalid message digest parameter.";
	
	//Pkcs11Cryptoki
	public static final String PC_NO_TOKEN_INST = "Failed to instantiate PKCS#11 virtual token with slot id {0}.";
	public static final String PC_NO_PKCS11SESSION_INST = "Failed to instantiate PKCS#11 session.";
	public static final String PC_NO_PKCS11CRYPTOKI_INST = "Failed to instantiate PKCS#11 cryptoki.";
	
	//Pkcs11Factory
	public static final String PF_CONNECT_FAILED = "Failed to connect to PKCS#11 module {0}.";
	public static final String PF_NO_VIRTUAL_TOKEN = "No PKCS#11 virtual token with id {0} found.";
	
	//Pkcs11ParameterSetsCtrl
	public static final String PKS_NULL_PARAMSET_OID = "Parameters set OID is null.";
	public static final String PKS_NO_PARAMSET_FOUND = "No parameters set with OID {0} found.";
	/**
	 * The two placeholders are filled in order: {0} is the number of matching parameter sets
	 * found, and {1} is the OID that was searched for.
	 */
	public static final String PKS_TOOMANY_PARAMSET_FOUND = "Too many ({0}) parameters sets found with OID {1}.";
	
	//Pkcs11ProviderFactory
	public static final String PPF_UNSUPPORTED_PARAM = "Invalid algorithm parameter specification.";
	
	//Pkcs11TemplateAbstr
	public static final String PT_NOT_BYTEARR_INST = "Attribute value is not a byte[] instance.";
	public static final String PT_NOT_CHARARR_INST = "Attribute value is not a char[] instance.";
	public static final String PT_NOT_LONG_INST = "Attribute value is not a Long instance.";
	public static final String PT_NOT_BOOLEAN_INST = "Attribute value is not a Boolean instance.";
	/**
	 * The four texts above report an attribute value of the wrong Java type, while this one
	 * reports an attribute that has no value at all.
	 */
	public static final String PT_NULL_ATTR_VALUE = "Attribute value is null.";
	public static final String PT_SECRET_KEY_ID_GEN_FAILURE = "Failed to generate secret key id. Null value.";
	
	//Pkcs11ProviderProperties
	public static final String PP_INVALID_BLOCK_SIZE = "Invalid block size.";
	
	//Pkcs11UtilsPeltelin
	public static final String PU_INVALID_AVDATETIME_SIZE = "AvDateTime data size must be 14 bytes.";
	
	//PublicKeyAbstr
	public static final String PKA_SPKI_TAG_NOT_SECUENCE = "SubjectPublicKeyInfo tag is not a SEQUENCE.";
	public static final String PKA_PKAI_TAG_NOT_SECUENCE = "PublicKeyAlgorithmIdentifier tag is not a SEQUENCE.";
	public static final String PKA_NULL_KP_ALG_OID = "Key pair algorithm OID is null.";
	/**
	 * {0} takes the algorithm OID that matched none of the key pair algorithms known to the
	 * provider.
	 */
	public static final String PKA_UNKNOWN_KP_ALG_OID = "Unknown key pair algorithm OID {0}.";
	public static final String PKA_ALG_ID_MISSING = "AlgorithmId missing.";
	public static final String PKA_PK_PARAMS_MISSING = "PublicKeyParameters missing.";
	/**
	 * This is raised for a parameters element whose tag is neither a SEQUENCE nor one of the
	 * context-specific wrappers that PublicKeyAbstr accepts.
	 */
	public static final String PKA_PK_PARAMS_UNKNOWN_TAG = "PublicKeyParameters unknown tag.";
	
	//PublicKeyBds
	public static final String PKB_INVALID_PARAM_TAG = "Parameter tag is not a [{0}].";	
	/**
	 * This text covers a SubjectPublicKey that is not a BIT STRING. PKB_INVALID_PARAM_TAG above
	 * takes the expected tag number as {0}, which appears inside brackets.
	 */
	public static final String PKB_SPK_TAG_NOT_BITSTRING = "SubjectPublicKey tag is not a BIT STRING.";
	public static final String PKB_NULL_PARAMS_LIST = "Public key paramaters list is null.";
			
	//PublicKeyBdsAbstr
	public static final String PKBAB_SPK_NOT_WRAPPED_INTO_SEQUENCE = "SubjectPublicKey for Bds(BdsPro)Bdh tag is not a SEQUENCE.";
	public static final String PKBAB_SPK_TAG_NOT_SEQUENCE = "SubjectPublicKey Bds(BdsPro)Bdh values tag is not a SEQUENCE.";
	public static final String PKBAB_SPK_EXCESS_KEY_VALUE = "SubjectPublicKey Bds(BdsPro)Bdh excess key value.";

	//SecretKeyFactorGost
	public static final String SKFG_UNSUPPORTED_KEYSPEC = "Unsupported key specification.";
	public static final String SKFG_INVALID_SECRETKEY = "Invalid secret key instance.";
	
	//SignatureAbstr
	public static final String SA_INVALID_PRIVATE_KEY = "Invalid private key instance.";
	public static final String SA_INVALID_PUBLIC_KEY = "Invalid public key instance.";
	public static final String SA_SIGN_OP_STARTED = "Sign operation started.";
	public static final String SA_VERIFY_OP_STARTED = "Verify operation started.";
	public static final String SA_PRIVATE_KEY_IS_NULL = "Private key is null.";
	/**
	 * Unlike the id-only secret key searches in the cipher group, this search uses both id and
	 * label as criteria.
	 */
	public static final String SA_NO_PRIVATE_KEY_FOUND = "Failed to find any private key on token with the specified id and label.";
	public static final String SA_PUBLIC_KEY_IS_NULL = "Public key is null.";
	/**
	 * {0} takes the key type for which no signature mechanism was matched.
	 */
	public static final String SA_NO_SIGNATURE_MECH_FOUND = "Failed to find signature mechanism for key type {0}.";
	
	//TokenKeystore
	public static final String TKS_NO_TOKEN_AVAILABLE = "No PKCS#11 token key store loaded.";
	public static final String TKS_NULL_CERT_LABEL = "Certificate label is null.";
	public static final String TKS_NULL_CERT = "Certificate is null.";
	/**
	 * This is the text for rejecting a certificate whose type is anything other than X.509.
	 */
	public static final String TKS_X509_CERTS_SUPPORTED = "Only X.509 certificates supported.";
	public static final String TKS_NULL_TOKEN_CERT_DATA = "Certificate data loaded from token is null.";
	public static final String TKS_UNKNOWN_KEY_TYPE = "Unknown key type.";
	
	//PrivateKeyAbstr
	public static final String EPKI_INVALID_CLASS_PUBLIC_KEY = "Invalid unwrapped key class PUBLIC_KEY.";
	public static final String EPKI_INVALID_CLASS_SECRET_KEY = "Invalid unwrapped key class SECRET_KEY.";
	public static final String EPKI_INVALID_CLASS = "Invalid unwrapped key class.";
	public static final String EPKI_UNKNOWN_KEY_TYPE = "Unknown unwrapped key type.";
	public static final String EPKI_ENCRYPTED_KEY_DATA_NULL = "Encrypted private key data is null.";
	public static final String EPKI_PASSWORD_NULL = "Password is null.";
	/**
	 * The text states a minimum of 8 bytes. The check that enforces this limit lives with the code
	 * that throws the text, so the two have to change together.
	 */
	public static final String EPKI_PASSWORD_MIN_LENGTH = "Password length must be 8 bytes or more.";
	public static final String EPKI_FAILED_TO_GET_OID = "Failed to get unwrapped private key parameters set OID.";
	
	//SecretKeyDstu7564
	public static final String SKFG_INVALID_KEY_LENGTH = "GOST_28147_89 key value length must be 32 bytes.";

	//PKCS#11 virtual token
	public static final String PVT_SESSION_COUNT_EXCEEDS = "Session count exceeds max value {0}.";
	/**
	 * {0} is the session id that was not found among the locked sessions.
	 * PVT_SESSION_COUNT_EXCEEDS takes the maximum session count as its {0}.
	 */
	public static final String PVT_FAILED_TO_FIND_LOCKED_SESSION = "Failed to find locked session, id {0}.";
}

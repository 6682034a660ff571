/*
 * Reads six WS-Security algorithm settings from JVM system properties into one lazily created
 * shared instance. Three algorithm URIs and two parameter OIDs fall back to built-in defaults when
 * their property is missing. A seventh constant is declared, but its property is never read. The
 * instance is built once and then never changes, so later edits to the system properties are not
 * seen.
 */
package by.peltelin.ws.security.message;

import by.peltelin.xml.security.AvXMLConstants;

import java.io.IOException;
import java.util.Properties;

import sun.security.util.ObjectIdentifier;

class WSSecConfig {
	private static final String PROP_CIPHER_ALG = "by.peltelin.ws.security.cipherAlg";

	private static final String PROP_CIPHER_PARAMS_OID = "by.peltelin.ws.security.cipherParamsOid";

	private static final String PROP_KEY_TRANSPORT_ALG = "by.peltelin.ws.security.keyTransportAlg";

	private static final String PROP_KEY_TRANSPORT_PARAMS_OID = "by.peltelin.ws.security.keyTransportParamsOid";
	
	private static final String PROP_SIGNATURE_ALG = "by.peltelin.ws.security.signatureAlg";

	private static final String PROP_DIGEST_ALG = "by.peltelin.ws.security.digestAlg";
	
	private static WSSecConfig instance;

	private String cipherAlg;

	private ObjectIdentifier cipherParamsOid;

	private String keyTransportAlg;

	private ObjectIdentifier keyTransportParamsOid;
	
	private String signatureAlg;
	
	private String digestAlg;
	
	/**
	 * The class lock makes concurrent first calls build only one instance.
	 */
	public static synchronized WSSecConfig getInstance() {
		if (instance == null) {
			instance = new WSSecConfig();
		}

		return instance;
	}

	private WSSecConfig() {
		// Properties must be set before the first getInstance call to take effect.
		initProps(System.getProperties());
	}

	private void initProps(Properties properties) {
		try {
			initCipherAlg(properties);
			initCipherParamsOid(properties);
			
			initKeyTransportAlg(properties);
			initKeyTransportParamsOid(properties);

			initSignatureAlg(properties);
			initDigestAlg(properties);
		} catch (IOException e) {
			// The exception is unchecked, so getInstance declares nothing. On failure instance
			// stays null, and the next getInstance call tries to read the properties again.
			throw new WSSecConfigException(e);
		}
	}

	private void initSignatureAlg(Properties properties) {
		this.signatureAlg = properties.getProperty(PROP_SIGNATURE_ALG,
				"http://www.w3.org/2000/09/xmldsig#belt-bign");
	}

	private void initDigestAlg(Properties properties) {
		this.digestAlg = properties.getProperty(PROP_DIGEST_ALG,
				"http://www.w3.org/2000/09/xmldsig#belt");
	}

	private void initKeyTransportParamsOid(Properties properties)
			throws IOException {
		// getProperty returns null for a key mapped to a non-String value, so such an entry also
		// gets the default.
		if (!properties.containsKey(PROP_KEY_TRANSPORT_PARAMS_OID)
				|| properties.getProperty(PROP_KEY_TRANSPORT_PARAMS_OID) == null) {
			this.keyTransportParamsOid = AvXMLConstants.PARAM_OID_GOST_28147_89_7_5_2;
		} else {
			// A value that is not a valid dotted OID makes ObjectIdentifier.of throw IOException,
			// which initProps wraps as WSSecConfigException.
			this.keyTransportParamsOid = ObjectIdentifier.of(properties
					.getProperty(PROP_KEY_TRANSPORT_PARAMS_OID));
		}
	}

	private void initKeyTransportAlg(Properties properties) {
		this.keyTransportAlg = properties.getProperty(PROP_KEY_TRANSPORT_ALG,
				"http://www.w3.org/2001/04/xmlenc#bdh-oneway-gost-28147-89-ecb");
	}

	private void initCipherParamsOid(Properties properties) throws IOException {
		if (!properties.containsKey(PROP_CIPHER_PARAMS_OID)
				|| properties.getProperty(PROP_CIPHER_PARAMS_OID) == null) {
			// Shares the same default OID constant as the key transport parameters.
			this.cipherParamsOid = AvXMLConstants.PARAM_OID_GOST_28147_89_7_5_2;
		} else {
			this.cipherParamsOid = ObjectIdentifier.of(properties
					.getProperty(PROP_CIPHER_PARAMS_OID));
		}
	}

	private void initCipherAlg(Properties properties) {
		this.cipherAlg = properties.getProperty(PROP_CIPHER_ALG,
				"http://www.w3.org/2001/04/xmlenc#gost-28147-89-cfb");
	}

	public String getCipherAlg() {
		return this.cipherAlg;
	}

	public String getKeyTransportAlg() {
		return keyTransportAlg;
	}

	public String getSignatureAlg() {
		return signatureAlg;
	}
	
	public String getDigestAlg() {
		return digestAlg;
	}
	
	public ObjectIdentifier getCipherParamsOid() {
		return cipherParamsOid;
	}
	
	public ObjectIdentifier getKeyTransportParamsOid() {
		return this.keyTransportParamsOid;
	}

}

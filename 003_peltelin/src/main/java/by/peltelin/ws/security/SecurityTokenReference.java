package by.peltelin.ws.security;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.components.crypto.X509NameTokenizer;
import org.apache.ws.security.util.WSSecurityUtil;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.content.x509.XMLX509IssuerSerial;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Looks up keystore aliases with its own search first and falls back to the inherited lookup only
 * when that search finds nothing.
 */
class SecurityTokenReference
		extends org.apache.ws.security.message.token.SecurityTokenReference {
	private static Log log = LogFactory
			.getLog(SecurityTokenReference.class.getName());

	/**
	 * Static, so every constructor call resets it for all instances from the current log level.
	 */
	private static boolean doDebug = false;

	private XMLX509IssuerSerial issuerSerial = null;

	public SecurityTokenReference(Document doc) {
		super(doc);
		doDebug = log.isDebugEnabled();
	}

	/**
	 * Get the SecurityTokenReference object and build up an internal object
	 * representation.
	 */
	public SecurityTokenReference(Element elem) throws WSSecurityException {
		super(elem);
		doDebug = log.isDebugEnabled();
	}

	/**
	 * Returns the alias to a X.509 SKI. This is used to get the alias from the
	 * keystore of an X.509 token used in a signature and referenced by a key
	 * identifier.
	 * 
	 * @param crypto
	 *            the crypto API
	 * @return the alias to the corresponding X.509 certificate
	 * @throws WSSecurityException
	 */
	public String getX509SKIAlias(Crypto crypto) throws WSSecurityException {
		String result = null;
		byte[] data = getSKIBytes();
		// A null result here is not an error; the inherited lookup gets the second try.
		result = getAliasForX509Cert(crypto, data);
		if (result == null) {
			result = super.getX509SKIAlias(crypto);
		}
		if (doDebug) {
			log.info("X509 SKI alias: " + result);
		}
		return result;
	}

	/**
	 * Looks up the alias of the certificate entry in the keystore whose
	 * subject key identifier equals the given bytes.
	 * 
	 * @param crypto
	 *            the crypto API
	 * @param skiBytes
	 *            the subject key identifier to search for
	 * @return the matching alias or null if none was found
	 * @throws WSSecurityException
	 */
	public String getAliasForX509Cert(Crypto crypto, byte[] skiBytes)
			throws WSSecurityException {
		KeyStore keystore = crypto.getKeyStore();
		byte[] data = null;
		Certificate cert = null;
		try {
			Enumeration<String> e = keystore.aliases();
			while (e.hasMoreElements()) {
				String alias = e.nextElement();
				// Only certificate entries are searched; key entries are skipped.
				if (!keystore.isCertificateEntry(alias)) {
					continue;
				}
				cert = keystore.getCertificate(alias);
				if (cert == null) {
					// When an entry yields no single certificate, the first element of its chain
					// is used; an empty or absent chain skips the alias.
					Certificate[] certs = keystore.getCertificateChain(alias);
					if (certs == null || certs.length == 0) {
						continue;
					} else {
						cert = certs[0];
					}
				}
				if (!(cert instanceof X509Certificate)) {
					continue;
				}
				data = crypto.getSKIBytesFromCert((X509Certificate) cert);
				// Cheap length check before the byte comparison; unequal lengths never match.
				if (data.length != skiBytes.length) {
					continue;
				}
				if (Arrays.equals(data, skiBytes)) {
					return alias;
				}
			}
		} catch (KeyStoreException e) {
			// Any keystore failure aborts the whole search instead of skipping the alias.
			throw new WSSecurityException(WSSecurityException.FAILURE,
					"keystore");
		}
		// Null tells the caller to fall back.
		return null;
	}

	/**
	 * Get the IssuerSerial information from this KeyIdentifier Element.
	 * 
	 * @return The IssuerSerial inforamtion from this KeyIdentifier Element
	 * @throws WSSecurityException
	 */
	protected XMLX509IssuerSerial getIssuerSerial() throws WSSecurityException {
		// Cached after the first successful parse, so later calls reuse the same object.
		if (issuerSerial != null) {
			return issuerSerial;
		}
		Element elem = getFirstElement();
		// An empty reference yields null and is not cached, so the next call parses again.
		if (elem == null) {
			return null;
		}

		try {
			/**
			 * Search for X509Data element *
			 */
			if ("X509Data".equals(elem.getLocalName())) {
				elem = (Element) WSSecurityUtil.findElement(elem,
						"X509IssuerSerial",
						"http://www.w3.org/2000/09/xmldsig#");
			}
			issuerSerial = new XMLX509IssuerSerial(elem, "");
		} catch (XMLSecurityException e) {
			// Parse failures are reported as a missing issuer/serial element.
			throw new WSSecurityException(7,
					"noToken", new Object[] { "Issuer/Serial data element missing" }
					);
		}
		return issuerSerial;
	}

	/**
	 * Get the alias to the corresponding certificate within the keystore.
	 * 
	 * @param crypto
	 *            the Crypto API
	 * @return the alias to the corresponding certificate within the keystore
	 * @throws WSSecurityException
	 */
	public String getX509IssuerSerialAlias(Crypto crypto)
			throws WSSecurityException {
		// Null from getIssuerSerial means the reference holds no element, so there is no alias to
		// find.
		if (this.issuerSerial == null) {
			this.issuerSerial = getIssuerSerial();
			if (this.issuerSerial == null) {
				return null;
			}
		}
		// The serial number must match as well as the issuer.
		String alias = getAliasForX509Cert(crypto, this.issuerSerial
				.getIssuerName(), this.issuerSerial.getSerialNumber(), true);
		if (alias == null) {
			alias = super.getX509IssuerSerialAlias(crypto);
		}
		if (doDebug) {
			log.info("X509IssuerSerial alias: " + alias);
		}
		return alias;
	}

	/**
	 * Get the alias from the keystore based on the issuer. The alias returned
	 * matches a certificate whose issuer matches the given issuer.
	 * 
	 * @param crypto
	 *            an instance of Crypto
	 * @param issuer
	 *            string representation of the issuer to check against
	 * @param serialNumber
	 *            the serial number to check against
	 * @param useSerialNumber
	 *            whether the serial number must match as well
	 * @return alias name of the certificate matching issuer and serialNumber Or
	 *         null if a match could not be found
	 * @throws WSSecurityException
	 */
	protected String getAliasForX509Cert(Crypto crypto, String issuer,
			BigInteger serialNumber, boolean useSerialNumber)
			throws WSSecurityException {
		KeyStore keystore = crypto.getKeyStore();
		/**
		 * Convert the given issuer name into a vector containing all RDNs
		 * sorted in alphabetical order. This vector is needed to compare the
		 * name with the issuer names from the keystores later.
		 */
		List<String> issuerRDN = splitAndTrim(issuer);

		/**
		 * Get all certificate aliases out of the keystore
		 */
		X509Certificate x509cert = null;
		
		List<String> certRDN = null;
		
		Certificate cert = null;
		try {
			Enumeration<String> e = keystore.aliases();
			while (e.hasMoreElements()) {
				String alias = e.nextElement();
				if (!keystore.isCertificateEntry(alias)) {
					continue;
				}
				cert = keystore.getCertificate(alias);
				if (cert == null) {
					Certificate[] certs = keystore.getCertificateChain(alias);
					if (certs == null || certs.length == 0) {
						continue;
					} else {
						cert = certs[0];
					}
				}
				if (!(cert instanceof X509Certificate)) {
					continue;
				}
				x509cert = (X509Certificate) cert;
				// The condition reduces to "useSerialNumber and the serials differ"; with
				// useSerialNumber false, only the issuer is compared.
				if (useSerialNumber
						&& (!useSerialNumber || x509cert.getSerialNumber()
								.compareTo(serialNumber) != 0)) {
					continue;
				}
				/**
				 * Then build up a vector containing all RDNs of the
				 * certificate's issuer sorted in alphabetical order.
				 */
				certRDN = splitAndTrim(x509cert.getIssuerDN().getName());
				/**
				 * Compare both vectors. If they are equal then the complete
				 * issuer name from the certficate matches the complete name
				 * from the signature or issuer/token element.
				 */
				if (certRDN.equals(issuerRDN)) {
					// The first matching alias in enumeration order wins; later duplicates are
					// never seen.
					return alias;
				}
			}
		} catch (KeyStoreException e) {
			throw new WSSecurityException(WSSecurityException.FAILURE,
					"keystore");
		}
		return null;
	}

	/**
	 * Helper method to split up an X.509 name (as a string) into its sorted
	 * RDNs.
	 * 
	 * @param inString
	 *            name of a X.509 certificate
	 * @return sorted vector of RDNs
	 */
	protected List<String> splitAndTrim(String inString) {
		X509NameTokenizer nmTokens = new X509NameTokenizer(inString);
		List<String> result = new ArrayList<String>();
		while (nmTokens.hasMoreTokens()) {
			String nmToken = nmTokens.nextToken();
			result.add(nmToken);
		}
		// Sorting keeps duplicate RDNs, so names differing only in a repeated RDN do not match.
		Collections.sort(result);
		return result;
	} // splitAndTrim(String)

}

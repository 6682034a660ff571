/*
 * Maps XML Encryption algorithm URIs to the JCE algorithm names used by AvXMLEncrypter; a null or
 * unknown URI throws XMLCryptoException rather than returning null.
 */
package by.peltelin.xml.security.encryption;

import by.peltelin.xml.security.XMLCryptoException;

class AvXMLUtil {
	private static final String KEY_ALG_GOST_28147_89 = "GOST_28147_89";
	private static final String KEY_AGREEMENT_ALG_BDH_ONEWAY = "BDH/ONEWAY";

	/**
	 * Only static lookups are offered, so no instance can be created.
	 */
	private AvXMLUtil() {
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * Both GOST URIs map to the same GOST_28147_89 key algorithm, for the KEK and for the CEK.
	 */
	public static String getSecretKeyAlg(String algUri)
			throws XMLCryptoException {
		String result = null;

		if (algUri == null) {
			throw 
				new XMLCryptoException(
						"Could not find JCE secret key algorithm. Algorithm URI is null.");
		}

		if (algUri.equals("http://www.w3.org/2001/04/xmlenc#bdh-oneway-gost-28147-89-ecb")) {
			result = "GOST_28147_89";
		} else if (algUri
				.equals("http://www.w3.org/2001/04/xmlenc#gost-28147-89-cfb")) {
			result = "GOST_28147_89";
		} else {
			throw 
				new XMLCryptoException(
						"Could not find JCE secret key algorithm for " + algUri
								+ ".");
		}

		return result;
	}

	/**
	 * Only the bdh-oneway URI has an agreement algorithm; the cfb content URI is rejected here.
	 */
	public static String getKeyAgreementAlg(String algUri)
			throws XMLCryptoException {
		String result = null;

		if (algUri == null) {
			throw 
				new XMLCryptoException(
						"Could not find JCE secret key algorithm. Algorithm URI is null.");
		}

		if (algUri.equals("http://www.w3.org/2001/04/xmlenc#bdh-oneway-gost-28147-89-ecb")) {
			result = "BDH/ONEWAY";
		} else {
			throw 
				new XMLCryptoException(
						"Could not find JCE key agreement algorithm for "
								+ algUri + ".");
		}

		return result;
	}
}

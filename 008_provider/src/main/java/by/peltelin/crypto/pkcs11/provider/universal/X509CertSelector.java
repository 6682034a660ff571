package by.peltelin.crypto.pkcs11.provider.universal;

import java.security.cert.CertSelector;

/**
 * Readable form of certificate selectors for debug logging, like {@link X509CRLSelector}.
 */
class X509CertSelector {

	private X509CertSelector() {
	}

	/**
	 * A JDK X509CertSelector lists its criteria (its own toString); any other selector goes
	 * through String.valueOf, so null prints "null".
	 */
	static String toString(CertSelector sel) {
		if (sel instanceof java.security.cert.X509CertSelector) {
			return "X509CertSelector: " + sel.toString();
		}
		return String.valueOf(sel);
	}
}

package by.peltelin.crypto.pkcs11.provider;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.ProviderException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import sun.security.util.Debug;

/**
 * Debug output and small helpers of the providers. Provider debugging is switched on with
 * -Djava.security.debug=avprovider, the universal key and cert stores with
 * -Djava.security.debug=avuniversal.
 */
public class Util {

	private static final Debug debug = Debug.getInstance("avprovider");

	private static final Debug debugUniversal = Debug.getInstance("avuniversal");

	private Util() {
	}

	public static boolean isDebug() {
		return debug != null;
	}

	public static boolean isDebugUniversal() {
		return debugUniversal != null;
	}

	/**
	 * Writes to the provider debug channel; nothing when it is off.
	 */
	public static void log(String message) {
		log(debug, message);
	}

	public static void log(Debug channel, String message) {
		if (channel != null) {
			channel.println("[" + Thread.currentThread().getName() + "] " + message);
		}
	}

	public static void logUni(String message) {
		log(debugUniversal, message);
	}

	/**
	 * Class name of an object, "null" for null.
	 */
	public static String getClassName(Object o) {
		return o == null ? "null" : o.getClass().getName();
	}

	public static String toHexLong(long value) {
		return "0x" + Long.toHexString(value & 0xFFFFFFFFL).toUpperCase();
	}

	public static String toString(Object o) {
		return String.valueOf(o);
	}

	public static String ckAttributesToString(CK_ATTRIBUTE[] attributes) {
		if (attributes == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < attributes.length; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			CK_ATTRIBUTE a = attributes[i];
			sb.append(toHexLong(a.type)).append('=');
			if (a.pValue instanceof byte[]) {
				sb.append(ByteArrayUtil.toHexString((byte[]) a.pValue));
			} else if (a.pValue instanceof char[]) {
				sb.append(new String((char[]) a.pValue));
			} else {
				sb.append(a.pValue);
			}
		}
		return sb.append(']').toString();
	}

	public static void debug(X509Certificate cert) {
		if (cert == null) {
			logUni("certificate: null");
		} else {
			logUni("certificate: subject=" + cert.getSubjectX500Principal() + ", issuer=" + cert.getIssuerX500Principal()
					+ ", serial=" + cert.getSerialNumber().toString(16));
		}
	}

	public static void debug(X509CRL crl) {
		if (crl == null) {
			logUni("crl: null");
		} else {
			logUni("crl: issuer=" + crl.getIssuerX500Principal() + ", thisUpdate=" + crl.getThisUpdate()
					+ ", nextUpdate=" + crl.getNextUpdate());
		}
	}

	/**
	 * Wraps the token error in the unchecked exception the JCA services throw.
	 */
	public static void throwProviderException(PKCS11Exception e) {
		ProviderException pe = new ProviderException(e.getMessage());
		pe.initCause(e);
		throw pe;
	}
}

package by.peltelin.crypto.pkcs11.provider;

import java.io.IOException;

import sun.security.util.ObjectIdentifier;

/**
 * Signature OIDs seen in certificates of other products for the vendor's Bhf with Bds signature;
 * the provider accepts them as aliases.
 */
public class UnresolvedExtensions {

	private UnresolvedExtensions() {
	}

	private static ObjectIdentifier oid(String value) {
		try {
			return ObjectIdentifier.of(value);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static final ObjectIdentifier EnigmaBhfWithBdsSignOid = oid("1.3.6.1.4.1.12656.1.13");

	public static final ObjectIdentifier UnresolvedBhfWithBdsSignOid = oid("1.3.6.1.4.1.12656.1.14");
}

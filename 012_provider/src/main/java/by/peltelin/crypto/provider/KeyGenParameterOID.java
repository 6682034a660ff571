package by.peltelin.crypto.provider;

import sun.security.util.ObjectIdentifier;

/**
 * Secret key generation parameters given by the OID of a parameter set (for example an S-block).
 */
public class KeyGenParameterOID implements KeyGenParameterSpec {

	private final ObjectIdentifier oid;

	public KeyGenParameterOID(ObjectIdentifier oid) {
		this.oid = oid;
	}

	public ObjectIdentifier getOid() {
		return oid;
	}

	@Override
	public String toString() {
		return "KeyGenParameterOID: " + oid;
	}
}

package by.peltelin.crypto.provider;

import java.security.spec.AlgorithmParameterSpec;

import sun.security.util.ObjectIdentifier;

/**
 * Cipher parameters named by the OID of a parameter set, with an optional initialization vector.
 */
public class CipherParameterOID implements AlgorithmParameterSpec {

	private final ObjectIdentifier oid;

	private final byte[] iv;

	public CipherParameterOID(ObjectIdentifier oid, byte[] iv) {
		this.oid = oid;
		this.iv = iv;
	}

	public ObjectIdentifier getOid() {
		return oid;
	}

	public byte[] getIV() {
		return iv == null ? null : iv.clone();
	}
}

package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.provider.CipherParameterOID;
import by.peltelin.crypto.provider.KeyGenParameterOID;

import iaik.pkcs.pkcs11.parameters.AvGostParameter;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

import sun.security.util.DerOutputStream;
import sun.security.util.ObjectIdentifier;

/**
 * Turns JCA parameter specs into PKCS#11 template attributes.
 */
public class Pkcs11ParametersFactory {

	/**
	 * Vendor attribute holding the key parameters (CKA_PK_PARAMS).
	 */
	private static final long CKA_PK_PARAMS = -1911554046L;

	private Pkcs11ParametersFactory() {
	}

	/**
	 * Key generation attributes: the DER encoded parameter set OID of a {@link KeyGenParameterOID}
	 * as CKA_PK_PARAMS; null for no spec.
	 */
	public static TemplateBuilder createKeyGenParameterCkTemplate(AlgorithmParameterSpec spec)
			throws InvalidAlgorithmParameterException {
		if (spec == null) {
			return null;
		}
		if (!(spec instanceof KeyGenParameterOID)) {
			throw new InvalidAlgorithmParameterException("Unsupported key generation parameters: "
					+ spec.getClass().getName());
		}
		try {
			DerOutputStream out = new DerOutputStream();
			out.putOID(((KeyGenParameterOID) spec).getOid());
			return TemplateBuilder.build(CKA_PK_PARAMS, out.toByteArray());
		} catch (IOException e) {
			throw new InvalidAlgorithmParameterException(e.getMessage(), e);
		}
	}

	/**
	 * GOST 28147-89 mechanism parameter of the older vendor extensions: the DER encoded parameter
	 * set (S-box) OID of a {@link KeyGenParameterOID} or {@link CipherParameterOID}; null for no
	 * spec.
	 */
	public static AvGostParameter createAvGostParameter(AlgorithmParameterSpec spec)
			throws InvalidAlgorithmParameterException {
		ObjectIdentifier oid;
		if (spec == null) {
			return null;
		} else if (spec instanceof KeyGenParameterOID) {
			oid = ((KeyGenParameterOID) spec).getOid();
		} else if (spec instanceof CipherParameterOID) {
			oid = ((CipherParameterOID) spec).getOid();
		} else {
			throw new InvalidAlgorithmParameterException("Unsupported GOST 28147-89 parameters: "
					+ spec.getClass().getName());
		}
		try {
			DerOutputStream out = new DerOutputStream();
			out.putOID(oid);
			return new AvGostParameter(out.toByteArray());
		} catch (IOException e) {
			throw new InvalidAlgorithmParameterException(e.getMessage(), e);
		}
	}
}

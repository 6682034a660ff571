package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.provider.KeyGenParameterOID;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

import sun.security.util.DerOutputStream;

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
}

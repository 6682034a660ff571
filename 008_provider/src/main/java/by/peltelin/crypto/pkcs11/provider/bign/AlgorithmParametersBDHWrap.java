/*
 * Holds the parameters of the BDH key transport: the parameter set OID of the transported key,
 * encoded as one DER OBJECT IDENTIFIER. The OID comes in either as a KeyGenParameterOID spec or as
 * DER bytes, and both forms fill the same field. That field is the source for the returned spec,
 * the encoding and the text form.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.provider.KeyGenParameterOID;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

/**
 * Parameters of the BDH key transport: the parameter set OID of the transported key, a
 * {@link KeyGenParameterOID} encoded as OBJECT IDENTIFIER. The unwrapped key gets it on the token.
 */
public class AlgorithmParametersBDHWrap extends AlgorithmParametersSpi {

	private ObjectIdentifier paramSetOid;

	@Override
	protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
		// The spec is rejected if it has the wrong type or is a KeyGenParameterOID without an OID,
		// so this path never stores a null OID.
		if (!(paramSpec instanceof KeyGenParameterOID) || ((KeyGenParameterOID) paramSpec).getOid() == null) {
			throw new InvalidParameterSpecException("KeyGenParameterOID with an OID expected.");
		}
		paramSetOid = ((KeyGenParameterOID) paramSpec).getOid();
	}

	@Override
	protected void engineInit(byte[] params) throws IOException {
		// Any DER tag other than OBJECT IDENTIFIER makes getOID throw IOException before the
		// assignment, so the previous OID stays in place.
		paramSetOid = new DerValue(params).getOID();
	}

	@Override
	protected void engineInit(byte[] params, String format) throws IOException {
		// The format name is ignored, and every format is read as DER.
		engineInit(params);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec)
			throws InvalidParameterSpecException {
		// isAssignableFrom also matches supertypes, so a request for AlgorithmParameterSpec itself
		// gets a KeyGenParameterOID.
		if (paramSpec.isAssignableFrom(KeyGenParameterOID.class)) {
			return (T) new KeyGenParameterOID(paramSetOid);
		}
		throw new InvalidParameterSpecException("Unsupported parameter specification " + paramSpec.getName());
	}

	@Override
	protected byte[] engineGetEncoded() throws IOException {
		DerOutputStream out = new DerOutputStream();
		out.putOID(paramSetOid);
		return out.toByteArray();
	}

	@Override
	protected byte[] engineGetEncoded(String format) throws IOException {
		return engineGetEncoded();
	}

	@Override
	protected String engineToString() {
		return "parameter set: " + paramSetOid;
	}
}

/*
 * Holds GOST 28147-89 cipher parameters as an 8-byte IV plus an optional parameter set OID, and
 * converts them between parameter specs and a DER SEQUENCE. Either engineInit replaces both fields
 * at once, and engineGetParameterSpec and engineGetEncoded read them back. The encoder writes the
 * OID only when one is held, and the decoder reads one only when bytes remain after the IV. A spec
 * without an OID therefore round-trips as a SEQUENCE holding just the OCTET STRING.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;
import by.peltelin.crypto.provider.CipherParameterOID;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

/**
 * GOST 28147-89 cipher parameters: SEQUENCE { iv OCTET STRING (8), encryptionParamSet OBJECT
 * IDENTIFIER OPTIONAL }. The spec is a {@link CipherParameterOID} (parameter set OID and IV) or
 * an {@link IvParameterSpec}.
 */
public class AlgorithmParametersGOST_28147_89 extends AlgorithmParametersSpi {

	/**
	 * Both init paths reject any other IV length, so once initialized the iv field always holds
	 * exactly 8 bytes.
	 */
	private static final int IV_LENGTH = 8;

	private byte[] iv;

	private ObjectIdentifier paramSetOid;

	@Override
	protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
		byte[] value = null;
		ObjectIdentifier oid = null;
		// An IvParameterSpec leaves oid null, so it clears any OID set earlier. Specs of any other
		// type leave value null and fail the length check below.
		if (paramSpec instanceof IvParameterSpec) {
			value = ((IvParameterSpec) paramSpec).getIV();
		} else if (paramSpec instanceof CipherParameterOID) {
			value = ((CipherParameterOID) paramSpec).getIV();
			oid = ((CipherParameterOID) paramSpec).getOid();
		}
		if (value == null || value.length != IV_LENGTH) {
			throw new InvalidParameterSpecException("Initialization vector of " + IV_LENGTH + " bytes expected.");
		}
		iv = value;
		paramSetOid = oid;
	}

	@Override
	protected void engineInit(byte[] params) throws IOException {
		DerValue seq = new DerValue(params);
		if (seq.tag != DerValue.tag_Sequence) {
			throw new IOException("GOST 28147-89 parameters are not a SEQUENCE.");
		}
		DerInputStream in = seq.toDerInputStream();
		byte[] value = in.getOctetString();
		if (value.length != IV_LENGTH) {
			throw new IOException("Initialization vector of " + IV_LENGTH + " bytes expected.");
		}
		iv = value;
		// With an OCTET STRING alone, nothing remains after the IV and the OID stays null.
		paramSetOid = in.available() != 0 ? in.getOID() : null;
	}

	@Override
	protected void engineInit(byte[] params, String format) throws IOException {
		// The format name is ignored; DER is the only encoding handled.
		engineInit(params);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec)
			throws InvalidParameterSpecException {
		// A request for AlgorithmParameterSpec itself matches here first, so the general type
		// yields a CipherParameterOID whose OID may be null.
		if (paramSpec.isAssignableFrom(CipherParameterOID.class)) {
			return (T) new CipherParameterOID(paramSetOid, iv);
		}
		if (paramSpec.isAssignableFrom(IvParameterSpec.class)) {
			return (T) new IvParameterSpec(iv);
		}
		throw new InvalidParameterSpecException("Unsupported parameter specification " + paramSpec.getName());
	}

	@Override
	protected byte[] engineGetEncoded() throws IOException {
		DerOutputStream seq = new DerOutputStream();
		seq.putOctetString(iv);
		// Leaving out a null OID matches the decoder, which reads an OID only if bytes follow the
		// IV.
		if (paramSetOid != null) {
			seq.putOID(paramSetOid);
		}
		DerOutputStream out = new DerOutputStream();
		out.write(DerValue.tag_Sequence, seq);
		return out.toByteArray();
	}

	@Override
	protected byte[] engineGetEncoded(String format) throws IOException {
		return engineGetEncoded();
	}

	@Override
	protected String engineToString() {
		return "IV: " + ByteArrayUtil.toHexString(iv) + ", parameter set: " + paramSetOid;
	}
}

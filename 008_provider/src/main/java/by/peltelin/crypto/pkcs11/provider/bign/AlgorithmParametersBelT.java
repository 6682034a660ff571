/*
 * Holds the 16-byte IV of the belt encryption modes, encoded as a DER OCTET STRING. The IV comes
 * in either from an IvParameterSpec, from a CipherParameterOID, or from DER bytes. Each path
 * checks the length before storing the IV. The returned spec, the encoding and the text form are
 * all built from that one IV.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;
import by.peltelin.crypto.provider.CipherParameterOID;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;

/**
 * Parameters of the belt encryption modes (STB 34.101.31): the 16-byte IV, encoded as OCTET
 * STRING. The spec is an {@link IvParameterSpec} or a {@link CipherParameterOID} carrying the IV.
 */
public class AlgorithmParametersBelT extends AlgorithmParametersSpi {

	private static final int IV_LENGTH = 16;

	private byte[] iv;

	@Override
	protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
		// For any other spec type the value stays null, so the check below rejects it.
		byte[] value = null;
		if (paramSpec instanceof IvParameterSpec) {
			value = ((IvParameterSpec) paramSpec).getIV();
		} else if (paramSpec instanceof CipherParameterOID) {
			value = ((CipherParameterOID) paramSpec).getIV();
		}
		// For example, a 16-byte IvParameterSpec passes, while an 8-byte IV or a
		// CipherParameterOID without an IV throws.
		if (value == null || value.length != IV_LENGTH) {
			throw new InvalidParameterSpecException("Initialization vector of " + IV_LENGTH + " bytes expected.");
		}
		iv = value;
	}

	@Override
	protected void engineInit(byte[] params) throws IOException {
		// A 16-byte IV arrives as 18 bytes: tag 0x04, length 0x10, then the IV itself.
		byte[] value = new DerValue(params).getOctetString();
		if (value.length != IV_LENGTH) {
			throw new IOException("Initialization vector of " + IV_LENGTH + " bytes expected.");
		}
		iv = value;
	}

	@Override
	protected void engineInit(byte[] params, String format) throws IOException {
		engineInit(params);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec)
			throws InvalidParameterSpecException {
		// IvParameterSpec is tested first, so a request for AlgorithmParameterSpec returns an
		// IvParameterSpec.
		if (paramSpec.isAssignableFrom(IvParameterSpec.class)) {
			return (T) new IvParameterSpec(iv);
		}
		if (paramSpec.isAssignableFrom(CipherParameterOID.class)) {
			// The OID part is null because only the IV is kept, so any OID given at init is not
			// returned here.
			return (T) new CipherParameterOID(null, iv);
		}
		throw new InvalidParameterSpecException("Unsupported parameter specification " + paramSpec.getName());
	}

	@Override
	protected byte[] engineGetEncoded() throws IOException {
		DerOutputStream out = new DerOutputStream();
		out.putOctetString(iv);
		return out.toByteArray();
	}

	@Override
	protected byte[] engineGetEncoded(String format) throws IOException {
		return engineGetEncoded();
	}

	@Override
	protected String engineToString() {
		return "IV: " + ByteArrayUtil.toHexString(iv);
	}
}

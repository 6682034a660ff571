/*
 * Holds a bign public key, built either from a parsed encoding or from a key pair generated on a
 * token. Unlike the other named-parameter keys, it accepts a bare curve OID as the
 * AlgorithmIdentifier parameters and writes that OID without the [0] wrapper. It also puts the
 * curve on the token in CKA_EC_PARAMS rather than CKA_PK_PARAMS.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;

import java.io.IOException;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

/**
 * bign public key (STB 34.101.45): the curve is named by its OID, written in the
 * AlgorithmIdentifier as the plain OID, and on the token in CKA_EC_PARAMS.
 */
public class PublicKeyBign extends PublicKeyNamedParams {

	private static final long serialVersionUID = -1702585237358373946L;

	public static final String algorithm = "Bign";

	public static final ObjectIdentifier algorithmOid = AvPKIExtensions.BelOidBign;

	public PublicKeyBign(long virtualSlotId) {
		super(virtualSlotId);
	}

	/**
	 * Key generated on the token: the curve of named parameters, the value and the CKA_ID.
	 */
	public PublicKeyBign(long virtualSlotId, byte[] id, KeyParametersBign params, byte[] keyValue) {
		super(virtualSlotId);
		setId(id);
		// Only a named parameter set yields a curve OID. For any other parameter kind the OID
		// stays null, and getCkTemplate then leaves out CKA_EC_PARAMS.
		if (params instanceof KeyParametersBignNamed) {
			initParameters(((KeyParametersBignNamed) params).getParamSetOid());
		}
		setValue(keyValue);
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public long getCkKeyType() {
		return CKK_BIGN;
	}

	@Override
	public ObjectIdentifier getAlgorithmOid() {
		return algorithmOid;
	}

	@Override
	public void parsePublicKeyParameters(DerValue publicKeyParameters) throws IOException {
		// A bare OID is taken as the curve; any other tag, such as the [0] wrapper, falls back to
		// the base class parsing.
		if (publicKeyParameters.tag == DerValue.tag_ObjectId) {
			initParameters(publicKeyParameters.getOID());
			setParamsValues(false);
		} else {
			super.parsePublicKeyParameters(publicKeyParameters);
		}
	}

	@Override
	protected void encodeParamsReference(DerOutputStream out) throws IOException {
		// Writes the plain OID, so encoding mirrors the bare-OID branch of
		// parsePublicKeyParameters and a round trip keeps the same form.
		out.putOID(getParamSetOid());
	}

	@Override
	public TemplateBuilder getCkTemplate() {
		TemplateBuilder tb = new TemplateBuilder();
		tb.append(CKA_CLASS, CKO_PUBLIC_KEY);
		tb.append(CKA_KEY_TYPE, getCkKeyType());
		tb.append(CKA_TOKEN, false);
		tb.append(CKA_VERIFY, true);
		tb.append(CKA_VALUE, getKeyValue());
		if (getParamSetOid() != null) {
			tb.append(CKA_EC_PARAMS, BignUtils.wrapSBlockOid(getParamSetOid()));
		}
		return tb;
	}
}

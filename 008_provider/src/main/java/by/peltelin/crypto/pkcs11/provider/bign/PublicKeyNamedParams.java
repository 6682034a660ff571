package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.KeyParametersDerEncoder;
import by.peltelin.crypto.pkcs11.provider.PublicKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;

import java.io.IOException;
import java.util.Map;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

/**
 * Public key whose domain parameters are named by a parameter set OID, encoded in the key's
 * AlgorithmIdentifier as [0] { OID }. Explicit parameter lists are not supported. On the token
 * the key is a session object found or created by its template.
 */
abstract class PublicKeyNamedParams extends PublicKeyAbstr implements BignExtensions {

	private static final long serialVersionUID = 3419066216226437740L;

	private ObjectIdentifier paramsOid;

	private byte[] keyValue;

	PublicKeyNamedParams(long virtualSlotId) {
		super(virtualSlotId);
	}

	/**
	 * Attribute holding the key value on the token.
	 */
	long getValueAttribute() {
		return CKA_VALUE;
	}

	@Override
	protected void initParameters(Map<Integer, Object> params) throws IOException {
		throw new IOException("Explicit parameters of " + getAlgorithm() + " keys are not supported.");
	}

	@Override
	protected void parseParamsList(DerValue params) throws IOException {
		throw new IOException("Explicit parameters of " + getAlgorithm() + " keys are not supported.");
	}

	@Override
	protected void initParameters(ObjectIdentifier paramsOid) {
		this.paramsOid = paramsOid;
	}

	@Override
	protected void initSubjectPublicKey(DerValue subjectPublicKey) throws IOException {
		if (subjectPublicKey.tag != DerValue.tag_BitString) {
			throw new IOException("SubjectPublicKey tag is not a BIT STRING.");
		}
		this.keyValue = subjectPublicKey.getBitString();
	}

	@Override
	public ObjectIdentifier getParamSetOid() {
		return paramsOid;
	}

	@Override
	protected void setValue(byte[] value) {
		this.keyValue = value.clone();
	}

	public byte[] getKeyValue() {
		return keyValue != null ? keyValue.clone() : null;
	}

	@Override
	protected void encodeSubjectPublicKey(DerOutputStream out) throws IOException {
		out.putBitString(keyValue);
	}

	@Override
	protected void encodeParamsList(DerOutputStream out) throws IOException {
		throw new IOException("Explicit parameters of " + getAlgorithm() + " keys are not supported.");
	}

	@Override
	protected void encodeParamsReference(DerOutputStream out) throws IOException {
		DerOutputStream oid = new DerOutputStream();
		oid.putOID(paramsOid);
		KeyParametersDerEncoder.putExplicit(out, 0, oid);
	}

	/**
	 * Template of a session object for verification: the key value and its parameter set.
	 */
	@Override
	public TemplateBuilder getCkTemplate() {
		TemplateBuilder tb = new TemplateBuilder();
		tb.append(CKA_CLASS, CKO_PUBLIC_KEY);
		tb.append(CKA_KEY_TYPE, getCkKeyType());
		tb.append(CKA_TOKEN, false);
		tb.append(CKA_VERIFY, true);
		tb.append(getValueAttribute(), keyValue.clone());
		if (paramsOid != null) {
			tb.append(CKA_PK_PARAMS, BignUtils.wrapParametersOid(paramsOid));
		}
		return tb;
	}
}

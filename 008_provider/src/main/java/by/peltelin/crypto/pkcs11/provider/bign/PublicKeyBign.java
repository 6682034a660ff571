package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.pkcs11.provider.PublicKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;

import java.io.IOException;
import java.util.Map;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

/**
 * Bign public key (STB 34.101.45): the algorithm identifier bign-pubkey with the domain parameters
 * (curve OID, or NULL for the token's curve) and the point as BIT STRING.
 */
public class PublicKeyBign extends PublicKeyAbstr implements BignExtensions {

	@SuppressWarnings("hiding")
	private static final long serialVersionUID = 3262447519924017645L;

	public static final String algorithm = "Bign";

	public static final ObjectIdentifier algorithmOid = AvPKIExtensions.BelOidBign;

	private KeyParametersBign params;

	private byte[] keyValue;

	public PublicKeyBign(long virtualSlotId) {
		super(virtualSlotId);
	}

	public PublicKeyBign(long virtualSlotId, byte[] id, KeyParametersBign params, byte[] keyValue) {
		super(virtualSlotId, id);
		this.params = params;
		if (keyValue != null) {
			this.keyValue = keyValue.clone();
		}
	}

	public KeyParametersBign getParameters() {
		return params;
	}

	public byte[] getKeyValue() {
		return keyValue != null ? keyValue.clone() : null;
	}

	/**
	 * The parameters are a curve OID, NULL or explicit ECParameters (not supported).
	 */
	@Override
	public void parsePublicKeyParameters(DerValue publicKeyParameters) throws IOException {
		if (publicKeyParameters.tag == DerValue.tag_ObjectId) {
			initParameters(publicKeyParameters.getOID());
		} else if (publicKeyParameters.tag == DerValue.tag_Null) {
			params = new KeyParametersBignImplicit();
		} else {
			parseParamsList(publicKeyParameters);
		}
	}

	@Override
	protected void parseParamsList(DerValue params) throws IOException {
		throw new IOException("Explicit Bign curve parameters are not supported.");
	}

	@Override
	protected void initParameters(Map<Integer, Object> params) throws IOException {
		throw new IOException("Explicit Bign curve parameters are not supported.");
	}

	@Override
	protected void initParameters(ObjectIdentifier paramsOid) {
		params = new KeyParametersBignNamed(paramsOid);
	}

	@Override
	protected void initSubjectPublicKey(DerValue subjectPublicKey) throws IOException {
		if (subjectPublicKey.tag != DerValue.tag_BitString) {
			throw new IOException("SubjectPublicKey tag is not a BIT STRING.");
		}
		keyValue = subjectPublicKey.getBitString();
		setRoundedBitsize(true);
	}

	@Override
	protected ObjectIdentifier getParamSetOid() {
		return params instanceof KeyParametersBignNamed ? ((KeyParametersBignNamed) params).getParamSetOid() : null;
	}

	@Override
	protected void setValue(byte[] value) {
		keyValue = value.clone();
	}

	@Override
	protected void encodeParams(DerOutputStream out) throws IOException {
		if (params == null) {
			throw new IOException("Public key parameters are null.");
		}
		params.encode(out);
	}

	@Override
	protected void encodeParamsList(DerOutputStream out) throws IOException {
		encodeParams(out);
	}

	@Override
	protected void encodeParamsReference(DerOutputStream out) throws IOException {
		encodeParams(out);
	}

	@Override
	protected void encodeSubjectPublicKey(DerOutputStream out) throws IOException {
		out.putBitString(keyValue.clone());
	}

	@Override
	public TemplateBuilder getCkTemplate() {
		TemplateBuilder tb = new TemplateBuilder();
		tb.append(CKA_CLASS, CKO_PUBLIC_KEY);
		tb.append(CKA_KEY_TYPE, getCkKeyType());
		tb.append(CKA_VERIFY, true);
		tb.append(CKA_VALUE, keyValue.clone());
		if (params != null) {
			tb.append(params.getCkTemplate());
		}
		return tb;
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
}

/*
 * Holds a Bdh public key as raw value bytes plus domain parameters, given either as an explicit
 * KeyParamsListBdh or as an OID that is resolved on the token on first use. The base class drives
 * DER reading and writing through the overridden hooks. parseParamsList and parseParamSetAbstr
 * read the tagged parameter list, and initSubjectPublicKey reads the BIT STRING. The encode
 * methods write these back, restoring an unaligned bit length when needed. getCkTemplate turns the
 * key into PKCS#11 attributes, which destroy also uses to find it on the token.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.pkcs11.provider.AttributeConverter;
import by.peltelin.crypto.pkcs11.provider.KeyParamsListBdh;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Factory;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.PublicKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.provider.Destroyable;

import java.io.IOException;
import java.math.BigInteger;
import java.security.ProviderException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import sun.security.util.BitArray;
import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

class PublicKeyBdh extends PublicKeyAbstr implements Destroyable, BignExtensions {

	@SuppressWarnings("hiding")
	private static final long serialVersionUID = -7245801433346885137L;

	public static final String algorithm = "Bdh";

	public static final ObjectIdentifier algorithmOid = AvPKIExtensions.AvCspBdh;

	public static final int keyType = CKK_BDH;

	/**
	 * Explicit parameters; when null, getParameters tries to load them from paramsOid.
	 */
	private KeyParamsListBdh params;

	private ObjectIdentifier paramsOid;

	/**
	 * Kept private by cloning on the way in through the constructors and setValue, and on the way
	 * out through getKeyValue.
	 */
	private byte[] keyValue;

	PublicKeyBdh(long virtualSlotId) {
		super(virtualSlotId);
	}

	PublicKeyBdh(long virtualSlotId, KeyParamsListBdh params, byte[] keyValue, byte[] id) {
		super(virtualSlotId, id);
		this.params = params;
		if (keyValue != null) {
			this.keyValue = keyValue.clone();
		}
	}

	PublicKeyBdh(long virtualSlotId, ObjectIdentifier paramsOid, byte[] keyValue, byte[] id) {
		super(virtualSlotId, id);
		this.paramsOid = paramsOid;
		if (keyValue != null) {
			this.keyValue = keyValue.clone();
		}
	}

	/**
	 * Loads lazily. A null result, meaning no OID is known, is not cached, so each call tries
	 * again.
	 */
	public KeyParamsListBdh getParameters() {
		if (this.params == null) {
			this.params = loadParameters();
		}
		return this.params;
	}

	public void setParameters(KeyParamsListBdh params) {
		this.params = params;
	}

	private KeyParamsListBdh loadParameters() {
		KeyParamsListBdh result = null;
		if (this.paramsOid != null) {
			result = loadParametersByOid(this.paramsOid);
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * Opens the virtual token for this key's slot and asks it for the parameter set by key type
	 * and wrapped OID. A ProviderException passes through unchanged; any other exception is
	 * wrapped with the original as cause.
	 */
	private KeyParamsListBdh loadParametersByOid(ObjectIdentifier paramsOid) {
		KeyParamsListBdh result = null;

		Map<Integer, Object> params = null;

		try {

			Pkcs11KeyStore token = new Pkcs11KeyStore(Pkcs11Factory.getInstance().getVirtualToken(getVirtualSlotId()));
			params = token.getParamSet(getCkKeyType(), BignUtils.wrapParametersOid(paramsOid));

		} catch (ProviderException e) {
			throw e;
		} catch (Exception e) {
			ProviderException pe = new ProviderException(e.getMessage());
			pe.initCause(e);
			throw pe;
		}

		result = new KeyParamsListBdh(params);
		return result;
	}

	@Override
	protected void initParameters(Map<Integer, Object> params) throws IOException {
		this.params = new KeyParamsListBdh(params);
	}

	/**
	 * Elements must appear in order with primitive context tags [0], [1], [2] and so on, and the
	 * position becomes the map key. For example, the third element must have tag 0x80 | 2 = 0x82,
	 * or an IOException names index 2.
	 */
	protected void parseParamSetAbstr(DerInputStream in, Map<Integer, Object> paramSet) throws IOException {
		int i = 0;

		while (in.available() != 0) {
			DerValue paramDer = in.getDerValue();
			if (paramDer.tag != (DerValue.createTag((byte) 0x80, false, (byte) i))) {
				throw new IOException(MessageFormat.format("Parameter tag is not a [{0}].", i));
			}
			byte[] paramData = paramDer.getDataBytes();

			Object param;

			if (i == KeyParamsListBdh.PRM_L_INDEX || i == KeyParamsListBdh.PRM_R_INDEX
					|| i == KeyParamsListBdh.PRM_N_INDEX) {
				// it is integer

				param = new Integer(new BigInteger(paramData).intValue());
			} else {
				// Every other parameter is kept as bytes after AttributeConverter.reverse changes
				// the array in place.
				AttributeConverter.reverse(paramData);
				param = paramData;
			}

			paramSet.put(new Integer(i), param);

			i++;
		}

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

		// The first content byte of a BIT STRING is its unused-bits count; peekByte reads it
		// without consuming, so getBitString still sees the whole value.
		DerInputStream test = subjectPublicKey.data;
		int unusedBitsLength = test.peekByte();

		byte[] keyValueTmp = subjectPublicKey.getBitString();

		if (unusedBitsLength == 0) {
			this.setRoundedBitsize(true);
		} else {
			// For example, 3 unused bits shift the value right by 3. The flag then makes
			// encodeSubjectPublicKey write an exact bit length instead of whole bytes.
			AttributeConverter.shiftRight(keyValueTmp, unusedBitsLength);
			this.setRoundedBitsize(false);
		}

		this.keyValue = keyValueTmp;
	}

	@Override
	protected void encodeParamsList(DerOutputStream out) throws IOException {
		KeyParamsListBdh paramsList = getParameters();

		if (paramsList == null) {
			throw new IOException("Public key paramaters list is null.");
		}

		DerOutputStream result = new DerOutputStream();
		paramsList.encode(result);
		// Explicit parameters go under constructed context tag [1], byte 0x80 | 0x20 | 1 = 0xA1.
		out.write(DerValue.createTag((byte) 0x80, true, (byte) 1), result);
	}

	@Override
	protected void encodeParamsReference(DerOutputStream out) throws IOException {
		// The OID reference uses the same [1] tag as the explicit list.
		DerOutputStream tmp = new DerOutputStream();
		tmp.putOID(this.getParamSetOid());
		out.write(DerValue.createTag((byte) 0x80, true, (byte) 1), tmp);
	}

	@Override
	protected void encodeSubjectPublicKey(DerOutputStream out) throws IOException {
		// Works on a copy so that shifting never changes the stored key value.
		byte[] keyValueClone = this.keyValue.clone();
		if (this.isRoundedBitSize) {
			out.putBitString(keyValueClone);
		} else {
			KeyParamsListBdh paramsList = getParameters();

			if (paramsList == null) {
				throw new IOException("Public key paramaters list is null.");
			}

			// Shifts the value back left before writing a BIT STRING of exactly prmL bits, undoing
			// the shift done while parsing.
			AttributeConverter.shiftLeft(keyValueClone, AttributeConverter.getOffset(keyValueClone, paramsList.getPrmL()));
			out.putUnalignedBitString(new BitArray(paramsList.getPrmL(), keyValueClone));
		}
	}

	/**
	 * Describes a token public key usable for derivation. A known OID is preferred over explicit
	 * parameters, and with neither, no parameter attributes are added.
	 */
	@Override
	public TemplateBuilder getCkTemplate() {

		TemplateBuilder tb = new TemplateBuilder();

		tb.append(CKA_CLASS, CKO_PUBLIC_KEY);
		tb.append(CKA_KEY_TYPE, this.getCkKeyType());
		tb.append(CKA_TOKEN, true);
		tb.append(CKA_DERIVE, true);
		tb.append(CKA_VALUE, this.keyValue.clone());

		if (this.paramsOid != null) {
			tb.append(CKA_PK_PARAMS, BignUtils.wrapParametersOid(this.paramsOid));
		} else {
			KeyParamsListBdh paramsList = getParameters();
			if (paramsList != null) {
				tb.append(paramsList.getCkTemplate());
			}
		}

		return tb;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public long getCkKeyType() {
		return keyType;
	}

	@Override
	public ObjectIdentifier getAlgorithmOid() {
		return algorithmOid;
	}

	@Override
	public ObjectIdentifier getParamSetOid() {
		return this.paramsOid;
	}

	public byte[] getKeyValue() {
		return this.keyValue != null ? this.keyValue.clone() : null;
	}

	@Override
	protected void parseParamsList(DerValue publicKeyParameters) throws IOException {
		DerInputStream inDer = publicKeyParameters.toDerInputStream();
		Map<Integer, Object> params = new HashMap<Integer, Object>();
		parseParamSetAbstr(inDer, params);
		initParameters(params);
	}

	public void destroy() {
		// Passes this key's full template for its slot, so the token object is matched by value
		// and parameters.
		Pkcs11Tool.destroyObject(getVirtualSlotId(), getCkTemplate());
	}

	@Override
	protected void setValue(byte[] value) {
		this.keyValue = value.clone();
	}

}

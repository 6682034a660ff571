package by.peltelin.crypto.pkcs11.provider;

import java.io.IOException;
import java.math.BigInteger;
import java.security.ProviderException;
import java.util.Map;
import java.util.TreeMap;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;

/**
 * Explicit BDH domain parameters (STB 1176.2), kept by their index in the DER list: L, R and N
 * are integers, the other entries byte strings in the token's little-endian order.
 */
public class KeyParamsListBdh {

	public static final int PRM_L_INDEX = 0;
	public static final int PRM_R_INDEX = 1;
	public static final int PRM_P_INDEX = 2;
	public static final int PRM_G_INDEX = 3;
	public static final int PRM_N_INDEX = 4;

	/**
	 * Vendor attribute holding the key parameters (CKA_PK_PARAMS).
	 */
	private static final long CKA_PK_PARAMS = -1911554046L;

	private final Map<Integer, Object> params = new TreeMap<Integer, Object>();

	public KeyParamsListBdh() {
	}

	public KeyParamsListBdh(Map<Integer, Object> params) {
		this.params.putAll(params);
	}

	public int getPrmL() {
		return ((Integer) params.get(PRM_L_INDEX)).intValue();
	}

	public void setPrmL(int l) {
		params.put(PRM_L_INDEX, l);
	}

	public int getPrmR() {
		return ((Integer) params.get(PRM_R_INDEX)).intValue();
	}

	public void setPrmR(int r) {
		params.put(PRM_R_INDEX, r);
	}

	public byte[] getPrmP() {
		return (byte[]) params.get(PRM_P_INDEX);
	}

	public void setPrmP(byte[] p) {
		params.put(PRM_P_INDEX, p);
	}

	public byte[] getPrmG() {
		return (byte[]) params.get(PRM_G_INDEX);
	}

	public void setPrmG(byte[] g) {
		params.put(PRM_G_INDEX, g);
	}

	/**
	 * Writes the entries in index order as primitive context tags [0], [1], ...; byte strings go
	 * back to big-endian order. The indexes must have no gaps.
	 */
	public void encode(DerOutputStream out) throws IOException {
		int i = 0;
		for (Map.Entry<Integer, Object> entry : params.entrySet()) {
			if (entry.getKey().intValue() != i) {
				throw new IOException("BDH parameter " + i + " is missing.");
			}
			byte[] data;
			if (entry.getValue() instanceof Integer) {
				data = BigInteger.valueOf(((Integer) entry.getValue()).longValue()).toByteArray();
			} else {
				data = ByteArrayUtil.reverseRet((byte[]) entry.getValue());
			}
			out.write(DerValue.createTag(DerValue.TAG_CONTEXT, false, (byte) i), data);
			i++;
		}
	}

	/**
	 * The parameters as key attribute: the DER list under the explicit tag [1], as in the public
	 * key encoding.
	 */
	public TemplateBuilder getCkTemplate() {
		try {
			DerOutputStream list = new DerOutputStream();
			encode(list);
			DerOutputStream out = new DerOutputStream();
			KeyParametersDerEncoder.putExplicit(out, 1, list);
			return TemplateBuilder.build(CKA_PK_PARAMS, out.toByteArray());
		} catch (IOException e) {
			throw new ProviderException(e.getMessage(), e);
		}
	}
}

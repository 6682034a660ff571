package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.AttributeConverter;
import by.peltelin.crypto.pkcs11.provider.KeyParamsListBdh;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Session;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.Pkcs11VirtualToken;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.math.BigInteger;
import java.security.ProviderException;
import java.util.HashMap;
import java.util.Map;

import sun.security.util.DerInputStream;
import sun.security.util.DerValue;

/**
 * Named domain parameters kept on a token: a CKO_DOMAIN_PARAMETERS object of the key type whose
 * CKA_PK_PARAMS is the wrapped parameter set OID and whose CKA_VALUE is the DER list of the
 * parameters ([0], [1], ... as in an explicit public key encoding).
 */
public class Pkcs11KeyStore implements PKCS11Constants, BignExtensions {

	private final Pkcs11VirtualToken token;

	public Pkcs11KeyStore(Pkcs11VirtualToken token) {
		this.token = token;
	}

	/**
	 * The parameters by index: L, R and N as Integer, the others as little-endian bytes.
	 */
	public Map<Integer, Object> getParamSet(long keyType, byte[] wrappedOid) throws PKCS11Exception, IOException {
		byte[] list;
		Pkcs11Session session = token.getObjectSession();
		try {
			TemplateBuilder tb = new TemplateBuilder().append(CKA_CLASS, CKO_DOMAIN_PARAMETERS)
					.append(CKA_KEY_TYPE, keyType).append(CKA_PK_PARAMS, wrappedOid);
			long handle = Pkcs11Tool.findObject(token.getPkcs11(), session, tb.toCkAttributeArray());
			if (handle == 0) {
				throw new ProviderException("Parameter set " + BignUtils.unwrapParametersOid(wrappedOid)
						+ " not found on the token.");
			}
			list = Pkcs11Tool.getAttributeValueBLOB(token.getPkcs11(), session, handle, CKA_VALUE);
		} finally {
			token.releaseSession(session);
		}
		Map<Integer, Object> result = new HashMap<Integer, Object>();
		DerInputStream in = new DerInputStream(list);
		int i = 0;
		while (in.available() != 0) {
			DerValue param = in.getDerValue();
			if (param.tag != DerValue.createTag(DerValue.TAG_CONTEXT, false, (byte) i)) {
				throw new IOException("Parameter tag is not a [" + i + "].");
			}
			byte[] data = param.getDataBytes();
			if (i == KeyParamsListBdh.PRM_L_INDEX || i == KeyParamsListBdh.PRM_R_INDEX
					|| i == KeyParamsListBdh.PRM_N_INDEX) {
				result.put(i, new BigInteger(data).intValue());
			} else {
				AttributeConverter.reverse(data);
				result.put(i, data);
			}
			i++;
		}
		return result;
	}
}

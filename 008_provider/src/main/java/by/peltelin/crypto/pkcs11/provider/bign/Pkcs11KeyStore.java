package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.KeyParamsListBdh;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Session;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.Pkcs11VirtualToken;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;

import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.ProviderException;
import java.util.HashMap;
import java.util.Map;

/**
 * Domain parameter sets kept on a token as CKO_DOMAIN_PARAMETERS objects, named by their wrapped
 * parameter set OID (CKA_PK_PARAMS).
 */
public class Pkcs11KeyStore implements PKCS11Constants, BignExtensions {

	private final Pkcs11VirtualToken token;

	public Pkcs11KeyStore(Pkcs11VirtualToken token) {
		this.token = token;
	}

	/**
	 * The parameter list of the set, by the indexes of {@link KeyParamsListBdh}: L and R from the
	 * bit lengths, P and G from the prime and base.
	 */
	public Map<Integer, Object> getParamSet(long keyType, byte[] wrappedOid) throws PKCS11Exception {
		PKCS11 pkcs11 = token.getPkcs11();
		Pkcs11Session session = token.getObjectSession();
		try {
			TemplateBuilder tb = new TemplateBuilder().append(CKA_CLASS, CKO_DOMAIN_PARAMETERS)
					.append(CKA_KEY_TYPE, keyType).append(CKA_PK_PARAMS, wrappedOid);
			long handle = Pkcs11Tool.findObject(pkcs11, session, tb.toCkAttributeArray());
			if (handle == 0L) {
				throw new ProviderException("Parameter set not found on token.");
			}
			Map<Integer, Object> params = new HashMap<Integer, Object>();
			params.put(KeyParamsListBdh.PRM_L_INDEX, Pkcs11Tool.getAttributeValueInt(pkcs11, session, handle, CKA_PRIME_BITS));
			params.put(KeyParamsListBdh.PRM_R_INDEX, Pkcs11Tool.getAttributeValueInt(pkcs11, session, handle, CKA_SUBPRIME_BITS));
			params.put(KeyParamsListBdh.PRM_P_INDEX, Pkcs11Tool.getAttributeValueBLOB(pkcs11, session, handle, CKA_PRIME));
			params.put(KeyParamsListBdh.PRM_G_INDEX, Pkcs11Tool.getAttributeValueBLOB(pkcs11, session, handle, CKA_BASE));
			return params;
		} finally {
			token.releaseSession(session);
		}
	}
}

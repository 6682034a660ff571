package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.AvPKIExtensions;

import sun.security.util.ObjectIdentifier;

/**
 * Compound Bds-with-hash public key with the STB 1176.2 algorithm OID (CKK_COMPOUND_BDS_WITH_HASH). Parameters, encoding and token template are those of the BDH public key.
 */
public class PublicKeyCompoundBdsHash extends PublicKeyBdh {

	@SuppressWarnings("hiding")
	private static final long serialVersionUID = -1170318215634946651L;

	@SuppressWarnings("hiding")
	public static final String algorithm = "CompoundBdsHash";

	@SuppressWarnings("hiding")
	public static final ObjectIdentifier algorithmOid = AvPKIExtensions.BelOidBdsPreBdh;

	public PublicKeyCompoundBdsHash(long virtualSlotId) {
		super(virtualSlotId);
	}

	public PublicKeyCompoundBdsHash(long virtualSlotId, ObjectIdentifier paramsOid, byte[] keyValue, byte[] id) {
		super(virtualSlotId, paramsOid, keyValue, id);
	}

	@Override
	public String getAlgorithm() {
		return algorithm;
	}

	@Override
	public long getCkKeyType() {
		return CKK_COMPOUND_BDS_WITH_HASH;
	}

	@Override
	public ObjectIdentifier getAlgorithmOid() {
		return algorithmOid;
	}
}

package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.AvPKIExtensions;

import sun.security.util.ObjectIdentifier;

/**
 * Compound Bds public key with the STB 1176.2 algorithm OID (CKK_COMPOUND_BDS). Parameters, encoding and token template are those of the BDH public key.
 */
public class PublicKeyCompoundBds extends PublicKeyBdh {

	@SuppressWarnings("hiding")
	private static final long serialVersionUID = 2845193705316291642L;

	@SuppressWarnings("hiding")
	public static final String algorithm = "CompoundBds";

	@SuppressWarnings("hiding")
	public static final ObjectIdentifier algorithmOid = AvPKIExtensions.BelOidBdsBdh;

	public PublicKeyCompoundBds(long virtualSlotId) {
		super(virtualSlotId);
	}

	public PublicKeyCompoundBds(long virtualSlotId, ObjectIdentifier paramsOid, byte[] keyValue, byte[] id) {
		super(virtualSlotId, paramsOid, keyValue, id);
	}

	@Override
	public String getAlgorithm() {
		return algorithm;
	}

	@Override
	public long getCkKeyType() {
		return CKK_COMPOUND_BDS;
	}

	@Override
	public ObjectIdentifier getAlgorithmOid() {
		return algorithmOid;
	}
}

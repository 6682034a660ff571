package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.AvPKIExtensions;

import sun.security.util.ObjectIdentifier;

/**
 * Bds-with-hash public key with the STB 1176.2 algorithm OID (CKK_BDS_WITH_HASH). Parameters, encoding and token template are those of the BDH public key.
 */
public class PublicKeyBdsHash extends PublicKeyBdh {

	@SuppressWarnings("hiding")
	private static final long serialVersionUID = -7744620310329862218L;

	@SuppressWarnings("hiding")
	public static final String algorithm = "BdsHash";

	@SuppressWarnings("hiding")
	public static final ObjectIdentifier algorithmOid = AvPKIExtensions.BelOidBdsPre;

	public PublicKeyBdsHash(long virtualSlotId) {
		super(virtualSlotId);
	}

	public PublicKeyBdsHash(long virtualSlotId, ObjectIdentifier paramsOid, byte[] keyValue, byte[] id) {
		super(virtualSlotId, paramsOid, keyValue, id);
	}

	@Override
	public String getAlgorithm() {
		return algorithm;
	}

	@Override
	public long getCkKeyType() {
		return CKK_BDS_WITH_HASH;
	}

	@Override
	public ObjectIdentifier getAlgorithmOid() {
		return algorithmOid;
	}
}

package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.AvPKIExtensions;

import sun.security.util.ObjectIdentifier;

/**
 * Compound Bds public key with the vendor algorithm OID (CKK_COMPOUND_BDS). Parameters, encoding and token template are those of the BDH public key.
 */
public class PublicKeyAvCompoundBds extends PublicKeyBdh {

	@SuppressWarnings("hiding")
	private static final long serialVersionUID = 1496457212736045313L;

	@SuppressWarnings("hiding")
	public static final String algorithm = "AvCompoundBds";

	@SuppressWarnings("hiding")
	public static final ObjectIdentifier algorithmOid = AvPKIExtensions.AvCspBdsBdh;

	public PublicKeyAvCompoundBds(long virtualSlotId) {
		super(virtualSlotId);
	}

	public PublicKeyAvCompoundBds(long virtualSlotId, ObjectIdentifier paramsOid, byte[] keyValue, byte[] id) {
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

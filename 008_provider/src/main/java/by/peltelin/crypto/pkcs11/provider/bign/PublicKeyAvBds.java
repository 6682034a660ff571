package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.AvPKIExtensions;

import sun.security.util.ObjectIdentifier;

/**
 * Bds public key (CKK_BDS). Parameters, encoding and token template are those of the BDH public key.
 */
public class PublicKeyAvBds extends PublicKeyBdh {

	@SuppressWarnings("hiding")
	private static final long serialVersionUID = 6287347780113540312L;

	@SuppressWarnings("hiding")
	public static final String algorithm = "AvBds";

	@SuppressWarnings("hiding")
	public static final ObjectIdentifier algorithmOid = AvPKIExtensions.AvCspBdsNmc;

	public PublicKeyAvBds(long virtualSlotId) {
		super(virtualSlotId);
	}

	public PublicKeyAvBds(long virtualSlotId, ObjectIdentifier paramsOid, byte[] keyValue, byte[] id) {
		super(virtualSlotId, paramsOid, keyValue, id);
	}

	@Override
	public String getAlgorithm() {
		return algorithm;
	}

	@Override
	public long getCkKeyType() {
		return CKK_BDS;
	}

	@Override
	public ObjectIdentifier getAlgorithmOid() {
		return algorithmOid;
	}
}

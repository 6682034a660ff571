/*
 * Bds-with-hash public key built by KeyPairGeneratorAvBdsHash: PublicKeyNamedParams holds the
 * parameters, value and identifier, while this class adds the AvBdsHash name, CKK_BDS_WITH_HASH
 * type and AvCspBdsPro OID.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.AvPKIExtensions;

import sun.security.util.ObjectIdentifier;

/**
 * Vendor Bds with hash signature public key.
 */
public class PublicKeyAvBdsHash extends PublicKeyNamedParams {

	private static final long serialVersionUID = 1870513549815290162L;

	public static final String algorithm = "AvBdsHash";

	/**
	 * Returned by getAlgorithmOid in place of any superclass default.
	 */
	public static final ObjectIdentifier algorithmOid = AvPKIExtensions.AvCspBdsPro;

	public PublicKeyAvBdsHash(long virtualSlotId) {
		super(virtualSlotId);
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public long getCkKeyType() {
		return CKK_BDS_WITH_HASH;
	}

	@Override
	public ObjectIdentifier getAlgorithmOid() {
		return algorithmOid;
	}
}

/*
 * Represents a compound Bds-with-hash/Bdh public key under the vendor OID AvCspBdsProBdh. The
 * named-parameter base handles parsing, encoding and templates, and this class supplies the name,
 * OID and key type.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.AvPKIExtensions;

import sun.security.util.ObjectIdentifier;

/**
 * Vendor compound Bds with hash/Bdh public key.
 */
public class PublicKeyAvCompoundBdsHash extends PublicKeyNamedParams {

	private static final long serialVersionUID = 3046175910224986335L;

	public static final String algorithm = "AvCompoundBdsHash";

	public static final ObjectIdentifier algorithmOid = AvPKIExtensions.AvCspBdsProBdh;

	public PublicKeyAvCompoundBdsHash(long virtualSlotId) {
		super(virtualSlotId);
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public long getCkKeyType() {
		return CKK_COMPOUND_BDS_WITH_HASH;
	}

	@Override
	public ObjectIdentifier getAlgorithmOid() {
		return algorithmOid;
	}

	@Override
	long getValueAttribute() {
		// The value goes to the token under CKA_COMPOUND_VALUE rather than the base's CKA_VALUE,
		// as in all four compound key classes.
		return CKA_COMPOUND_VALUE;
	}
}

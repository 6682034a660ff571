/*
 * Represents a compound Bds/Bdh public key under the standard OID BelOidBdsBdh. It shares the key
 * type CKK_COMPOUND_BDS with PublicKeyAvCompoundBds and differs from it only in name and OID.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.AvPKIExtensions;

import sun.security.util.ObjectIdentifier;

/**
 * Compound Bds/Bdh (STB 1176.2) public key.
 */
public class PublicKeyCompoundBds extends PublicKeyNamedParams {

	private static final long serialVersionUID = 7464915024127860093L;

	public static final String algorithm = "CompoundBds";

	public static final ObjectIdentifier algorithmOid = AvPKIExtensions.BelOidBdsBdh;

	public PublicKeyCompoundBds(long virtualSlotId) {
		super(virtualSlotId);
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public long getCkKeyType() {
		return CKK_COMPOUND_BDS;
	}

	@Override
	public ObjectIdentifier getAlgorithmOid() {
		return algorithmOid;
	}

	@Override
	long getValueAttribute() {
		// Value attribute for token templates: CKA_COMPOUND_VALUE.
		return CKA_COMPOUND_VALUE;
	}
}

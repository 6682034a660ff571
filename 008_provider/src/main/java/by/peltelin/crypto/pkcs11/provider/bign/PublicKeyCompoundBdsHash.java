/*
 * Represents a compound Bds-with-hash/Bdh public key under the standard OID BelOidBdsPreBdh. It
 * shares CKK_COMPOUND_BDS_WITH_HASH with PublicKeyAvCompoundBdsHash and differs from it only in
 * name and OID.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.AvPKIExtensions;

import sun.security.util.ObjectIdentifier;

/**
 * Compound Bds with hash/Bdh (STB 1176.2) public key.
 */
public class PublicKeyCompoundBdsHash extends PublicKeyNamedParams {

	private static final long serialVersionUID = 8813003652519032486L;

	public static final String algorithm = "CompoundBdsHash";

	public static final ObjectIdentifier algorithmOid = AvPKIExtensions.BelOidBdsPreBdh;

	public PublicKeyCompoundBdsHash(long virtualSlotId) {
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
		// Value attribute for token templates: CKA_COMPOUND_VALUE.
		return CKA_COMPOUND_VALUE;
	}
}

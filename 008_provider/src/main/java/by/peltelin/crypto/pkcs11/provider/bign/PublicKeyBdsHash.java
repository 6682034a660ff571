/*
 * Represents an STB 1176.2 Bds-with-hash public key under BelOidBdsPre with key type
 * CKK_BDS_WITH_HASH. It keeps the base's CKA_VALUE attribute, so its token template holds the
 * value where the compound keys use CKA_COMPOUND_VALUE.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.AvPKIExtensions;

import sun.security.util.ObjectIdentifier;

/**
 * Bds with hash (STB 1176.2 pre-hash signature) public key.
 */
public class PublicKeyBdsHash extends PublicKeyNamedParams {

	private static final long serialVersionUID = 6027915346521180317L;

	public static final String algorithm = "BdsHash";

	public static final ObjectIdentifier algorithmOid = AvPKIExtensions.BelOidBdsPre;

	public PublicKeyBdsHash(long virtualSlotId) {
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

/*
 * Represents a compound Bds/Bdh public key under the vendor OID AvCspBdsBdh. The named-parameter
 * base does the parsing, encoding and token templates, and this class supplies only the name, OID,
 * key type and value attribute.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.AvPKIExtensions;

import sun.security.util.ObjectIdentifier;

/**
 * Vendor compound Bds/Bdh public key.
 */
public class PublicKeyAvCompoundBds extends PublicKeyNamedParams {

	private static final long serialVersionUID = 4712397761830521647L;

	public static final String algorithm = "AvCompoundBds";

	public static final ObjectIdentifier algorithmOid = AvPKIExtensions.AvCspBdsBdh;

	public PublicKeyAvCompoundBds(long virtualSlotId) {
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
		// Templates carry the value under CKA_COMPOUND_VALUE instead of the base's CKA_VALUE.
		return CKA_COMPOUND_VALUE;
	}
}

/*
 * Bds signature public key: PublicKeyNamedParams holds the slot, parameter set, value and
 * identifier, while this class adds the AvBds name, CKK_BDS type and AvCspBdsNmc OID.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.AvPKIExtensions;

import sun.security.util.ObjectIdentifier;

/**
 * Bds (STB 1176.2) signature public key.
 */
public class PublicKeyAvBds extends PublicKeyNamedParams {

	private static final long serialVersionUID = 2280734563410561211L;

	/**
	 * Public statics let other code read the name and OID without an instance.
	 */
	public static final String algorithm = "AvBds";

	public static final ObjectIdentifier algorithmOid = AvPKIExtensions.AvCspBdsNmc;

	public PublicKeyAvBds(long virtualSlotId) {
		super(virtualSlotId);
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public long getCkKeyType() {
		return CKK_BDS;
	}

	@Override
	public ObjectIdentifier getAlgorithmOid() {
		return algorithmOid;
	}
}

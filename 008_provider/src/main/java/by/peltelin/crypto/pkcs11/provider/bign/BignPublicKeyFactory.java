package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.pkcs11.provider.PublicKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.PublicKeyFactory;

import java.security.NoSuchAlgorithmException;

import sun.security.util.ObjectIdentifier;

/**
 * Public key classes of the Bign family by their algorithm OID, bound to one virtual slot.
 */
public class BignPublicKeyFactory implements PublicKeyFactory {

	private final long virtualSlotId;

	public BignPublicKeyFactory(long virtualSlotId) {
		this.virtualSlotId = virtualSlotId;
	}

	public PublicKeyAbstr create(ObjectIdentifier algorithmOid) throws NoSuchAlgorithmException {
		if (PublicKeyBign.algorithmOid.equals(algorithmOid)) {
			return new PublicKeyBign(virtualSlotId);
		} else if (PublicKeyAvBds.algorithmOid.equals(algorithmOid) || AvPKIExtensions.AvCspBds.equals(algorithmOid)
				|| AvPKIExtensions.BelOidBds.equals(algorithmOid)) {
			return new PublicKeyAvBds(virtualSlotId);
		} else if (PublicKeyAvBdsHash.algorithmOid.equals(algorithmOid)) {
			return new PublicKeyAvBdsHash(virtualSlotId);
		} else if (PublicKeyBdsHash.algorithmOid.equals(algorithmOid)) {
			return new PublicKeyBdsHash(virtualSlotId);
		} else if (PublicKeyAvCompoundBds.algorithmOid.equals(algorithmOid)) {
			return new PublicKeyAvCompoundBds(virtualSlotId);
		} else if (PublicKeyCompoundBds.algorithmOid.equals(algorithmOid)) {
			return new PublicKeyCompoundBds(virtualSlotId);
		} else if (PublicKeyAvCompoundBdsHash.algorithmOid.equals(algorithmOid)) {
			return new PublicKeyAvCompoundBdsHash(virtualSlotId);
		} else if (PublicKeyCompoundBdsHash.algorithmOid.equals(algorithmOid)) {
			return new PublicKeyCompoundBdsHash(virtualSlotId);
		} else if (PublicKeyBdh.algorithmOid.equals(algorithmOid)) {
			return new PublicKeyBdh(virtualSlotId);
		}
		throw new NoSuchAlgorithmException("Unsupported public key algorithm " + algorithmOid);
	}
}

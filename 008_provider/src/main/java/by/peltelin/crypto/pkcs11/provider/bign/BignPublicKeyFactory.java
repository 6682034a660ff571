/*
 * Maps a public key algorithm OID to a new provider public key object bound to the virtual slot
 * given at construction. The OIDs are tested in a fixed order and the first match decides the key
 * class. An OID with no match raises NoSuchAlgorithmException.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.pkcs11.provider.PublicKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.PublicKeyFactory;

import java.security.NoSuchAlgorithmException;

import sun.security.util.ObjectIdentifier;

/**
 * Public keys of the bign provider family by key algorithm OID, bound to one virtual token.
 */
public class BignPublicKeyFactory implements PublicKeyFactory {

	/**
	 * Passed unchanged to every key created, so all keys from one factory name the same virtual
	 * slot.
	 */
	private final long virtualSlotId;

	public BignPublicKeyFactory(long virtualSlotId) {
		this.virtualSlotId = virtualSlotId;
	}

	/**
	 * algorithmOid must not be null, since equals is called on it directly.
	 */
	public PublicKeyAbstr create(ObjectIdentifier algorithmOid) throws NoSuchAlgorithmException {
		if (algorithmOid.equals(PublicKeyBign.algorithmOid)) {
			return new PublicKeyBign(virtualSlotId);
		} else if (algorithmOid.equals(PublicKeyAvBds.algorithmOid) || algorithmOid.equals(AvPKIExtensions.AvCspBds)
				|| algorithmOid.equals(AvPKIExtensions.BelOidBds)) {
			// Three OIDs lead here: the class's own and two from AvPKIExtensions. All three give a
			// PublicKeyAvBds.
			return new PublicKeyAvBds(virtualSlotId);
		} else if (algorithmOid.equals(PublicKeyBdsHash.algorithmOid)) {
			return new PublicKeyBdsHash(virtualSlotId);
		} else if (algorithmOid.equals(PublicKeyAvBdsHash.algorithmOid)) {
			return new PublicKeyAvBdsHash(virtualSlotId);
		} else if (algorithmOid.equals(PublicKeyCompoundBds.algorithmOid)) {
			return new PublicKeyCompoundBds(virtualSlotId);
		} else if (algorithmOid.equals(PublicKeyAvCompoundBds.algorithmOid)) {
			return new PublicKeyAvCompoundBds(virtualSlotId);
		} else if (algorithmOid.equals(PublicKeyCompoundBdsHash.algorithmOid)) {
			return new PublicKeyCompoundBdsHash(virtualSlotId);
		} else if (algorithmOid.equals(PublicKeyAvCompoundBdsHash.algorithmOid)) {
			return new PublicKeyAvCompoundBdsHash(virtualSlotId);
		} else if (algorithmOid.equals(PublicKeyBdh.algorithmOid)) {
			return new PublicKeyBdh(virtualSlotId);
		}
		throw new NoSuchAlgorithmException("Unsupported public key algorithm " + algorithmOid);
	}
}

package by.peltelin.crypto.pkcs11.provider;

import java.io.Serializable;

/**
 * Java side of a token object: the virtual slot of its token and its CKA_ID, by which it is found
 * on the token again.
 */
public abstract class Pkcs11ObjectImpl implements Serializable {

	private static final long serialVersionUID = -6375846380357541539L;

	private long virtualSlotId;

	private byte[] id;

	public long getVirtualSlotId() {
		return virtualSlotId;
	}

	public void setVirtualSlotId(long virtualSlotId) {
		this.virtualSlotId = virtualSlotId;
	}

	public byte[] getId() {
		return id;
	}

	public void setId(byte[] id) {
		this.id = id;
	}

	/**
	 * PKCS#11 object class (CKA_CLASS) of the object.
	 */
	public abstract long getCkClass();
}

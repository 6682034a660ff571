package by.peltelin.crypto.provider;

/**
 * Object bound to one virtual slot (token) of the PKCS#11 providers.
 */
public interface Pkcs11SlotIntf {

	/**
	 * Returns the number of virtual tokens registered.
	 */
	public long getVirtualSlotCount();

	public long getVirtualSlotId();

	public void setVirtualSlotId(long virtualSlotId);
}

package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.Pkcs11SessionObject;

/**
 * belt secret key that is a session object on the token: it is used by its handle and not
 * searched for.
 */
public class SecretKeyBelTMemory extends SecretKeyBelT implements Pkcs11SessionKey {

	private static final long serialVersionUID = -3936411373373557024L;

	private final long handle;

	public SecretKeyBelTMemory(long virtualSlotId, long handle, byte[] id) {
		super(virtualSlotId, id);
		this.handle = handle;
	}

	public Pkcs11SessionObject getPkcs11SessionObject() {
		return new Pkcs11SessionObject(getVirtualSlotId(), handle);
	}
}

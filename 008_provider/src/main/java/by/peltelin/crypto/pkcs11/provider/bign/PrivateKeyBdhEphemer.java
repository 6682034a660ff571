package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;

/**
 * Ephemeral BDH private key: a session object on a token, known by its handle only.
 */
public class PrivateKeyBdhEphemer extends PrivateKeyAbstr implements BignExtensions {

	private static final long serialVersionUID = -1042839517398806433L;

	private long handle;

	public PrivateKeyBdhEphemer() {
	}

	public long getHandle() {
		return handle;
	}

	public void setHandle(long handle) {
		this.handle = handle;
	}

	public String getAlgorithm() {
		return "BdhEphemer";
	}

	public long getCkKeyType() {
		return CKK_BDH;
	}

	/**
	 * Destroys the key object on its token.
	 */
	@Override
	public void destroy() {
		if (handle != 0) {
			Pkcs11Tool.destroyObject(getVirtualSlotId(), handle);
			handle = 0;
		}
	}
}

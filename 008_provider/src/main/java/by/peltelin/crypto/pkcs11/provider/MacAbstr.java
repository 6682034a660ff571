package by.peltelin.crypto.pkcs11.provider;

import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import javax.crypto.MacSpi;

/**
 * Base of the MACs. The token session comes from one Pkcs11Common per instance; with a shared
 * session id set (SharedSessionParameterSpec) that session is used instead of a new one.
 */
public abstract class MacAbstr extends MacSpi implements PKCS11Constants {

	protected Pkcs11Common pkcs11Common = new Pkcs11Common();

	/**
	 * Id of the shared session in use, 0 for none.
	 */
	protected long sharedSessionId;

	protected MacAbstr() {
	}

	protected PKCS11 getCryptoki() {
		return sharedSessionId != 0 ? pkcs11Common.getCryptoki(sharedSessionId) : pkcs11Common.getCryptoki();
	}

	protected Pkcs11Session getSession() {
		return sharedSessionId != 0 ? pkcs11Common.getSession(sharedSessionId) : pkcs11Common.getSession();
	}

	protected void release() {
		pkcs11Common.release();
	}

	protected long getVirtualSlotId() {
		return pkcs11Common.getVirtualSlotId();
	}

	protected void setVirtualSlotId(long virtualSlotId) {
		pkcs11Common.setVirtualSlotId(virtualSlotId);
	}
}

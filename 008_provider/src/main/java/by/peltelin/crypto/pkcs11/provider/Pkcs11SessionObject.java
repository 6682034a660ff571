package by.peltelin.crypto.pkcs11.provider;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

/**
 * Handle of an object found or created on a token for the current operation.
 */
public class Pkcs11SessionObject {

	private long virtualSlotId;

	private long handle;

	public Pkcs11SessionObject() {
	}

	public Pkcs11SessionObject(long virtualSlotId, long handle) {
		this.virtualSlotId = virtualSlotId;
		this.handle = handle;
	}

	public long getVirtualSlotId() {
		return virtualSlotId;
	}

	public void setVirtualSlotId(long virtualSlotId) {
		this.virtualSlotId = virtualSlotId;
	}

	public long getHandle() {
		return handle;
	}

	public void setHandle(long handle) {
		this.handle = handle;
	}

	/**
	 * Destroys the object on its token; afterwards the handle is 0. Failures are only logged,
	 * since a session object also goes when its session closes.
	 */
	public void destroy() {
		if (handle == 0) {
			return;
		}
		Pkcs11Common common = new Pkcs11Common(true);
		common.setVirtualSlotId(virtualSlotId);
		try {
			common.getCryptoki().C_DestroyObject(common.getSession().getSessionId(), handle);
			handle = 0;
		} catch (PKCS11Exception e) {
			if (Util.isDebug()) {
				Util.log("Pkcs11SessionObject.destroy(), error: " + e.getMessage());
			}
		} finally {
			common.release();
		}
	}
}

/*
 * Wraps one read-write serial PKCS#11 session, opened on the virtual token's slot when the object
 * is built, with a counter that marks it as in use. lock and release raise and lower the counter,
 * and isLocked reports whether it is above zero; close and reopen end the native session or swap
 * it for a fresh one.
 */
package by.peltelin.crypto.pkcs11.provider;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.util.concurrent.atomic.AtomicLong;

import sun.security.util.Debug;

@SuppressWarnings("deprecation")
public class Pkcs11Session implements PKCS11Constants {
	
	/**
	 * Debug.getInstance returns null unless "avp11session" is enabled through the
	 * java.security.debug property; when it is enabled, lock and release print stack traces.
	 */
	private static final Debug sessionDebug = Debug.getInstance("avp11session");
	
	private long sessionId;
	
	private AtomicLong lockCount;
	
	private boolean object;
	
	private boolean opened;
	
	Pkcs11Session(Pkcs11VirtualToken virtualToken, boolean object)
			throws PKCS11Exception {
		this.sessionId = open(virtualToken);
		this.lockCount = new AtomicLong(0);
		this.object = object;
	}
	
	public boolean isObject() {
		return object;
	}
	
	public long getSessionId() {
		return sessionId;
	}
	
	public boolean isLocked() {
		return lockCount.get() > 0;
	}
	
	public Pkcs11Session lock() {
		// A surplus release can leave the count negative; it is reset to zero first so that, for
		// example, -1 becomes 1 after one lock instead of 0.
		if (lockCount.get() < 0)
			lockCount.set(0);
		lockCount.incrementAndGet();
		if (Util.isDebug()) {
			Util.log("Pkcs11Session.lock, session locked, id: " + sessionId + ", lockCount: " + lockCount);
		}
		if (sessionDebug != null) {
			Throwable throwable = new Throwable();
			throwable.printStackTrace();
		}
		return this;
	}

	public void release() {
		lockCount.decrementAndGet();
		if (Util.isDebug()) {
			Util.log("Pkcs11Session.release, session released, id: " + sessionId + ", lockCount: " + lockCount);
		}
		if (sessionDebug != null) {
			Throwable throwable = new Throwable();
			throwable.printStackTrace();
		}
	}
	
	private long open(Pkcs11VirtualToken virtualToken) throws PKCS11Exception {
		long sessionId = virtualToken.getPkcs11().C_OpenSession(
				virtualToken.getSlotId(), CKF_SERIAL_SESSION
						| CKF_RW_SESSION, NULL_PTR, null);
		// Set only after C_OpenSession returns, so a failed open leaves it false.
		opened = true;
		return sessionId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// AtomicLong keeps Object's equals and hashCode, so two sessions with the same id but
		// separate counters are unequal.
		result = prime * result
				+ ((lockCount == null) ? 0 : lockCount.hashCode());
		result = prime * result + (int) (sessionId ^ (sessionId >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Pkcs11Session))
			return false;
		Pkcs11Session other = (Pkcs11Session) obj;
		if (lockCount == null) {
			if (other.lockCount != null)
				return false;
		} else if (!lockCount.equals(other.lockCount))
			return false;
		if (sessionId != other.sessionId)
			return false;
		return true;
	}
	
	public void close(Pkcs11VirtualToken virtualToken) throws PKCS11Exception {
		virtualToken.getPkcs11Impl().C_CloseSession(getSessionId());
		opened = false;
	}
	
	public void reopen(Pkcs11VirtualToken virtualToken) throws PKCS11Exception {
		close(virtualToken);
		// The new session id also changes hashCode.
		this.sessionId = open(virtualToken);
	}

	public final boolean isOpened() {
		return opened;
	}
	
}

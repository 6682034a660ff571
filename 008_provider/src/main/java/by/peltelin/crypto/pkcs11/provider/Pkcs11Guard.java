/*
 * Wraps a PKCS#11 module connection for one virtual token and forwards every call unchanged. Calls
 * that take a session handle catch the module's PKCS11Exception, pass it to dropStale, and rethrow
 * that same exception, so the caller still sees the failure while a session judged stale leaves
 * the token's pool. Calls keyed by slot, or with no handle, pass through without this step.
 */
package by.peltelin.crypto.pkcs11.provider;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.CK_NOTIFY;
import iaik.pkcs.pkcs11.wrapper.CK_SESSION_INFO;
import iaik.pkcs.pkcs11.wrapper.CK_TOKEN_INFO;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

/**
 * The module connection as a virtual token hands it out. Calls go straight to the module; when
 * the module reports a session handle invalid or closed, that session is dropped from the token's
 * pool, so the next request opens a new one. The token's own session checks go to
 * {@link #getImpl()} and drop stale sessions themselves.
 */
public class Pkcs11Guard implements PKCS11 {

	/**
	 * The module connection that every call is forwarded to.
	 */
	private final PKCS11 impl;

	/**
	 * Owner of the session pool that dropStale searches and removes from.
	 */
	private final Pkcs11VirtualToken token;

	public Pkcs11Guard(PKCS11 impl, Pkcs11VirtualToken token) {
		this.impl = impl;
		this.token = token;
	}

	/**
	 * Returns the unwrapped connection: calls made through it raise the same exceptions but never
	 * touch the token's pool.
	 */
	public PKCS11 getImpl() {
		return impl;
	}

	/**
	 * Removes the pooled session with this handle only when isSessionStale accepts the error and
	 * findSession finds the handle. The exception is returned unchanged, so callers can write
	 * throw dropStale(...) and keep the original error and stack trace.
	 */
	private PKCS11Exception dropStale(long sessionId, PKCS11Exception e) {
		if (Pkcs11VirtualToken.isSessionStale(e)) {
			Pkcs11Session session = token.findSession(sessionId);
			if (session != null) {
				if (Util.isDebug()) {
					Util.log("Pkcs11Guard, session is stale, removing, id: " + sessionId);
				}
				token.removeSession(session);
			}
		}
		return e;
	}

	/**
	 * Module and slot calls (initialisation, slot and token queries, token init) carry no session
	 * handle, so there is nothing to drop and they forward directly.
	 */
	public void C_Initialize(CK_C_INITIALIZE_ARGS args) throws PKCS11Exception {
		impl.C_Initialize(args);
	}

	public long[] C_GetSlotList(boolean tokenPresent) throws PKCS11Exception {
		return impl.C_GetSlotList(tokenPresent);
	}

	public CK_TOKEN_INFO C_GetTokenInfo(long slot) throws PKCS11Exception {
		return impl.C_GetTokenInfo(slot);
	}

	public void C_InitToken(long slot, byte[] soPin, byte[] label32) throws PKCS11Exception {
		impl.C_InitToken(slot, soPin, label32);
	}

	/**
	 * From here on, each call whose first argument is a session handle follows one pattern:
	 * forward it, and on PKCS11Exception pass the handle to dropStale before rethrowing.
	 */
	public void C_InitPIN(long hSession, byte[] pin) throws PKCS11Exception {
		try {
			impl.C_InitPIN(hSession, pin);
		} catch (PKCS11Exception e) {
			throw dropStale(hSession, e);
		}
	}

	public void C_SetPIN(long hSession, byte[] oldPin, byte[] newPin) throws PKCS11Exception {
		try {
			impl.C_SetPIN(hSession, oldPin, newPin);
		} catch (PKCS11Exception e) {
			throw dropStale(hSession, e);
		}
	}

	/**
	 * Opening a session yields a fresh handle and has none to check, so a failure here leaves the
	 * pool untouched.
	 */
	public long C_OpenSession(long slot, long flags, Object app, CK_NOTIFY notify) throws PKCS11Exception {
		return impl.C_OpenSession(slot, flags, app, notify);
	}

	/**
	 * When a close fails with an error that isSessionStale accepts, the session is still removed,
	 * so the pool keeps no entry for a handle the module no longer knows.
	 */
	public void C_CloseSession(long h) throws PKCS11Exception {
		try {
			impl.C_CloseSession(h);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	/**
	 * Keyed by slot rather than by session, so this wrapper removes no pooled session, whether the
	 * call fails or succeeds.
	 */
	public void C_CloseAllSessions(long slot) throws PKCS11Exception {
		impl.C_CloseAllSessions(slot);
	}

	public CK_SESSION_INFO C_GetSessionInfo(long h) throws PKCS11Exception {
		try {
			return impl.C_GetSessionInfo(h);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	public void C_Login(long h, long userType, byte[] pin) throws PKCS11Exception {
		try {
			impl.C_Login(h, userType, pin);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	public void C_Logout(long h) throws PKCS11Exception {
		try {
			impl.C_Logout(h);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	/**
	 * Object calls (create, copy, destroy, attribute get and set) check only the session handle;
	 * the object handle argument is never examined.
	 */
	public long C_CreateObject(long h, CK_ATTRIBUTE[] t) throws PKCS11Exception {
		try {
			return impl.C_CreateObject(h, t);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	public long C_CopyObject(long h, long obj, CK_ATTRIBUTE[] t) throws PKCS11Exception {
		try {
			return impl.C_CopyObject(h, obj, t);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	public void C_DestroyObject(long h, long obj) throws PKCS11Exception {
		try {
			impl.C_DestroyObject(h, obj);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	public void C_GetAttributeValue(long h, long obj, CK_ATTRIBUTE[] t) throws PKCS11Exception {
		try {
			impl.C_GetAttributeValue(h, obj, t);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	public void C_SetAttributeValue(long h, long obj, CK_ATTRIBUTE[] t) throws PKCS11Exception {
		try {
			impl.C_SetAttributeValue(h, obj, t);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	/**
	 * A search runs Init, FindObjects and Final on one handle, and each step checks that handle on
	 * its own, so a stale error at any step removes the session.
	 */
	public void C_FindObjectsInit(long h, CK_ATTRIBUTE[] t) throws PKCS11Exception {
		try {
			impl.C_FindObjectsInit(h, t);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	public long[] C_FindObjects(long h, long max) throws PKCS11Exception {
		try {
			return impl.C_FindObjects(h, max);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	public void C_FindObjectsFinal(long h) throws PKCS11Exception {
		try {
			impl.C_FindObjectsFinal(h);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	/**
	 * Encrypt, decrypt, digest, sign and verify run Init, optional Update calls and Final on one
	 * handle, and every step guards that handle in the same way.
	 */
	public void C_EncryptInit(long h, CK_MECHANISM m, long key) throws PKCS11Exception {
		try {
			impl.C_EncryptInit(h, m, key);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	public byte[] C_EncryptUpdate(long h, byte[] in) throws PKCS11Exception {
		try {
			return impl.C_EncryptUpdate(h, in);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	public byte[] C_EncryptFinal(long h) throws PKCS11Exception {
		try {
			return impl.C_EncryptFinal(h);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	public void C_DecryptInit(long h, CK_MECHANISM m, long key) throws PKCS11Exception {
		try {
			impl.C_DecryptInit(h, m, key);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	public byte[] C_DecryptUpdate(long h, byte[] in) throws PKCS11Exception {
		try {
			return impl.C_DecryptUpdate(h, in);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	public byte[] C_DecryptFinal(long h) throws PKCS11Exception {
		try {
			return impl.C_DecryptFinal(h);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	public void C_DigestInit(long h, CK_MECHANISM m) throws PKCS11Exception {
		try {
			impl.C_DigestInit(h, m);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	public void C_DigestUpdate(long h, byte[] in) throws PKCS11Exception {
		try {
			impl.C_DigestUpdate(h, in);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	public byte[] C_DigestFinal(long h) throws PKCS11Exception {
		try {
			return impl.C_DigestFinal(h);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	/**
	 * Single-part operations such as C_Digest, C_Sign and C_Verify are guarded like the multi-part
	 * steps.
	 */
	public byte[] C_Digest(long h, byte[] in) throws PKCS11Exception {
		try {
			return impl.C_Digest(h, in);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	public void C_SignInit(long h, CK_MECHANISM m, long key) throws PKCS11Exception {
		try {
			impl.C_SignInit(h, m, key);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	public void C_SignUpdate(long h, byte[] in) throws PKCS11Exception {
		try {
			impl.C_SignUpdate(h, in);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	public void C_SignUpdate(long h, byte[] in, int off, int len) throws PKCS11Exception {
		try {
			impl.C_SignUpdate(h, in, off, len);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	public byte[] C_SignFinal(long h) throws PKCS11Exception {
		try {
			return impl.C_SignFinal(h);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	public byte[] C_Sign(long h, byte[] in) throws PKCS11Exception {
		try {
			return impl.C_Sign(h, in);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	public void C_VerifyInit(long h, CK_MECHANISM m, long key) throws PKCS11Exception {
		try {
			impl.C_VerifyInit(h, m, key);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	public void C_VerifyUpdate(long h, byte[] in) throws PKCS11Exception {
		try {
			impl.C_VerifyUpdate(h, in);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	/**
	 * A failed verification is also a PKCS11Exception and passes through dropStale, but it removes
	 * the session only if isSessionStale accepts that error.
	 */
	public void C_VerifyFinal(long h, byte[] sig) throws PKCS11Exception {
		try {
			impl.C_VerifyFinal(h, sig);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	public void C_Verify(long h, byte[] data, byte[] sig) throws PKCS11Exception {
		try {
			impl.C_Verify(h, data, sig);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	/**
	 * Dual-function updates drive two operations on one session, and the guard checks that single
	 * handle.
	 */
	public byte[] C_DigestEncryptUpdate(long h, byte[] in) throws PKCS11Exception {
		try {
			return impl.C_DigestEncryptUpdate(h, in);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	public byte[] C_DecryptDigestUpdate(long h, byte[] in) throws PKCS11Exception {
		try {
			return impl.C_DecryptDigestUpdate(h, in);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	public byte[] C_SignEncryptUpdate(long h, byte[] in) throws PKCS11Exception {
		try {
			return impl.C_SignEncryptUpdate(h, in);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	public byte[] C_DecryptVerifyUpdate(long h, byte[] in) throws PKCS11Exception {
		try {
			return impl.C_DecryptVerifyUpdate(h, in);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	/**
	 * Key generation, wrapping, unwrapping and derivation return the module's handles unchanged;
	 * only the session handle is checked, not wrappingKey, unwrappingKey or baseKey.
	 */
	public long C_GenerateKey(long h, CK_MECHANISM m, CK_ATTRIBUTE[] t) throws PKCS11Exception {
		try {
			return impl.C_GenerateKey(h, m, t);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	/**
	 * Returns the public and private key handles as the module gives them, which KeyPairHandle
	 * reads as public first, private second.
	 */
	public long[] C_GenerateKeyPair(long h, CK_MECHANISM m, CK_ATTRIBUTE[] pub, CK_ATTRIBUTE[] priv) throws PKCS11Exception {
		try {
			return impl.C_GenerateKeyPair(h, m, pub, priv);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	public byte[] C_WrapKey(long h, CK_MECHANISM m, long wrappingKey, long key) throws PKCS11Exception {
		try {
			return impl.C_WrapKey(h, m, wrappingKey, key);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	public long C_UnwrapKey(long h, CK_MECHANISM m, long unwrappingKey, byte[] wrapped, CK_ATTRIBUTE[] t) throws PKCS11Exception {
		try {
			return impl.C_UnwrapKey(h, m, unwrappingKey, wrapped, t);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	public long C_DeriveKey(long h, CK_MECHANISM m, long baseKey, CK_ATTRIBUTE[] t) throws PKCS11Exception {
		try {
			return impl.C_DeriveKey(h, m, baseKey, t);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	public void C_SeedRandom(long h, byte[] seed) throws PKCS11Exception {
		try {
			impl.C_SeedRandom(h, seed);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}

	/**
	 * Fills the caller's array instead of returning one; a stale error drops the session as in
	 * every other session call.
	 */
	public void C_GenerateRandom(long h, byte[] out) throws PKCS11Exception {
		try {
			impl.C_GenerateRandom(h, out);
		} catch (PKCS11Exception e) {
			throw dropStale(h, e);
		}
	}
}

/*
 * Represents one PKCS#11 token slot for the provider. It owns a pool of token sessions split into
 * object sessions and operation sessions, and it runs login, logout, PIN changes and token
 * initialization through them. Each token-level call borrows a session from the inner pool, makes
 * its PKCS#11 calls through the Pkcs11Guard wrapper, and hands the session back in a finally
 * block. Login state is kept in a local flag, while the token's own session state is read again
 * with C_GetSessionInfo before login, logout or PIN changes. The pool sets its two limits from the
 * token's maximum read/write session count or from system properties, and checkSessions drops
 * sessions whose handles the token reports as invalid or closed.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.provider.Pkcs11TokenInfo;

import iaik.pkcs.pkcs11.wrapper.CK_SESSION_INFO;
import iaik.pkcs.pkcs11.wrapper.CK_TOKEN_INFO;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.ProviderException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;

/**
 * Pkcs11 virtual token corresponds to the hardware pkcs#11 token and wraps pool of this token sessions.
 */
public class Pkcs11VirtualToken implements PKCS11Constants {

	static final int DEFAULT_MAX_RW_SESSIONS_COUNT = 10000;
	/**
	 * Read from the system property when the class loads. A value of 0 or below, the default when
	 * the property is unset, means the operation pool limit is derived from the token's maximum
	 * read/write session count in the pool constructor.
	 */
	static final int maxOperationSessionCount = Integer.getInteger("by.peltelin.crypto.provider.p11smgr.operation", 0);
	/**
	 * Same rule for the object pool limit; the pool constructor's four cases show how the two
	 * properties combine.
	 */
	static final int maxObjectSessionCount = Integer.getInteger("by.peltelin.crypto.provider.p11smgr.object", 0);

	/**
	 * PKCS#11 calls made through this field pass through the guard, which is built with a back
	 * reference to this token; getImpl() reaches the raw wrapper underneath.
	 */
	private final Pkcs11Guard pkcs11;
	private final long slotId, virtualSlotId;
	private final Pkcs11SessionPool sessionPool;
	private final String libraryPath;
	/**
	 * Set by the login methods and cleared by logout, but never refreshed from the token, so
	 * ensureLoggedIn and checkLoginLost trust this flag rather than the token's session state.
	 */
	private boolean isLoggedIn;
	/**
	 * Substituted by getPassword whenever a login or PIN change is given a null password.
	 */
	private String defaultPassword;
	private PublicKeyFactory publicKeyFactory;
	private boolean cachingEnabled;
	/**
	 * Shared by getTokenInfo and getTokenInfoInt. With caching off it is overwritten on every
	 * call; with caching on it keeps the first value fetched.
	 */
	private CK_TOKEN_INFO cachedInfo;
	/**
	 * Supplies passwords for callback logins. It is set either by setCallbackHandler, only while
	 * no handler is stored, or by loginAs(CallbackHandler) when that method actually performs a
	 * login.
	 */
	private CallbackHandler callbackHandler;

	Pkcs11VirtualToken(PKCS11 pkcs11, String libraryPath, long slotId, long virtualSlotId) throws PKCS11Exception {
		this.pkcs11 = new Pkcs11Guard(pkcs11, this);
		this.libraryPath = libraryPath;
		this.slotId = slotId;
		this.virtualSlotId = virtualSlotId;
		defaultPassword = "password"; // default
		// Must come last, because the pool constructor reads token info through getInfoInt, which
		// needs pkcs11, slotId and libraryPath already assigned.
		sessionPool = new Pkcs11SessionPool(this);
	}

	public final PKCS11 getPkcs11() {
		return pkcs11;
	}
	
	final PKCS11 getPkcs11Impl() {
		return pkcs11.getImpl();
	}

	public String getLibraryPath() {
		return libraryPath;
	}

	public final long getSlotId() {
		return slotId;
	}

	public final long getVirtualSlotId() {
		return virtualSlotId;
	}

	public int getSessionCount() {
		return sessionPool.getSessionCount();
	}
	
	public int[] getSessionCounts() {
		// The object count comes first and the operation count second; callers that index the
		// array depend on this order.
		return new int[] { sessionPool.getObjectSessionCount(), sessionPool.getOperationSessionCount() };
	}

	public void setPublicKeyFactory(PublicKeyFactory publicKeyFactory) {
		this.publicKeyFactory = publicKeyFactory;
	}

	public PublicKeyFactory getPublicKeyFactory() {
		return publicKeyFactory;
	}

	// ******************************************************************************************************************
	// ***************************************************SESSIONS*******************************************************
	// ******************************************************************************************************************

	public final Pkcs11Session getOperationSession() throws PKCS11Exception {
		// Sessions come back locked and must be returned with releaseSession; otherwise they stay
		// unavailable until the pool hits its limit.
		return sessionPool.getOperationSession();
	}

	public final Pkcs11Session getObjectSession() throws PKCS11Exception {
		return sessionPool.getObjectSession();
	}

	public final boolean isCachingEnabled() {
		return cachingEnabled;
	}

	final void setCachingEnabled(boolean cachingEnabled) {
		this.cachingEnabled = cachingEnabled;
	}
	
	public Pkcs11Session findLockedSession(long sessionId) {
		// Looks only in the operation pool, and throws ProviderException instead of returning null
		// when the id is absent.
		return sessionPool.findLockedSession(sessionId);
	}

	Pkcs11Session findSession(long sessionId) {
		// Unlike findLockedSession, this searches both pools, does not lock, and returns null when
		// neither pool holds the id.
		return sessionPool.findSession(sessionId);
	}

	public final void releaseSession(Pkcs11Session session) {
		sessionPool.releaseSession(session);
	}

	public final void checkSessions() {
		if (Util.isDebug()) {
			Util.log("Pkcs11VirtualToken.checkSessions() start");
		}
		sessionPool.checkSessions();
		if (Util.isDebug()) {
			Util.log("Pkcs11VirtualToken.checkSessions() end");
		}
	}
	
	private void checkSession(long sessionId) throws PKCS11Exception {
		// Works only as a liveness probe: the returned info is discarded, and only a thrown
		// PKCS11Exception matters to the pool's checkSessions.
		pkcs11.getImpl().C_GetSessionInfo(sessionId);
	}

	// ******************************************************************************************************************
	// ****************************************************TOKEN*********************************************************
	// ******************************************************************************************************************

	@Override
	public String toString() {
		try {
			CK_TOKEN_INFO tokenInfo = getTokenInfo();
			return tokenInfo.toString();
		} catch (PKCS11Exception e) {
			// A token info failure becomes a null string instead of propagating, because toString
			// cannot throw a checked exception.
			return null;
		}
	}

	private CK_TOKEN_INFO getTokenInfo() throws PKCS11Exception {
		// With caching off, every call goes to the token. With caching on, only the first does:
		// after setCachingEnabled(true), a second call returns the same object without a native
		// call.
		if (!cachingEnabled || cachedInfo == null) {
			cachedInfo = pkcs11.C_GetTokenInfo(slotId);
		}
		return cachedInfo;
	}
	
	private CK_TOKEN_INFO getTokenInfoInt() throws PKCS11Exception {
		if (!cachingEnabled || cachedInfo == null) {
			// Same caching as getTokenInfo, but through the raw wrapper from getImpl(), bypassing
			// the guard; the pool constructor takes this path.
			cachedInfo = pkcs11.getImpl().C_GetTokenInfo(slotId);
		}
		return cachedInfo;
	}


	public Pkcs11TokenInfo getInfo() throws PKCS11Exception {		
		CK_TOKEN_INFO tokenInfo = getTokenInfo();
		// Combines the possibly cached token info with the library path and the physical slot id.
		return new PKCS11TokenInfoImpl(libraryPath, slotId, tokenInfo);
	}

	private Pkcs11TokenInfo getInfoInt() throws PKCS11Exception {
		CK_TOKEN_INFO tokenInfo = getTokenInfoInt();
		return new PKCS11TokenInfoImpl(libraryPath, slotId, tokenInfo);
	}

	/**
	 * The slotId parameter shadows the field, so the token in the given slot is initialized, and
	 * that slot need not be this one.
	 */
	public synchronized void initToken(long slotId, String label, char[] soPassword) throws PKCS11Exception {
		// the label must be padded with whitespace,
		// therefore we convert the String to a fixed length char array
		char[] labelChars = iaik.pkcs.pkcs11.Util.toPaddedCharArray(label, 32, ' ');

		// Both the SO password and the padded label are converted to UTF-8 bytes; a label of "abc"
		// becomes "abc" followed by 29 spaces before encoding.
		pkcs11.C_InitToken(slotId, ByteArrayUtil.char2utf8bytes(soPassword), ByteArrayUtil.char2utf8bytes(labelChars));
	}

	public synchronized void initPin(char[] password) throws PKCS11Exception {
		// The object session is borrowed for the call and returned in finally. The other methods
		// here that borrow a session follow the same pattern, so an exception never leaves a
		// session locked.
		Pkcs11Session session = getObjectSession();
		try {
			long sessionId = session.getSessionId();
			pkcs11.C_InitPIN(sessionId, ByteArrayUtil.char2utf8bytes(password));
		} finally {
			releaseSession(session);
		}
	}

	public void login(char[] password) throws PKCS11Exception {
		// Logs in as the normal user; a null password falls back to defaultPassword.
		loginAs(password, CKU_USER);
	}
	
	public void login(CallbackHandler callbackHandler) throws PKCS11Exception {
		loginAs(callbackHandler, CKU_USER);
	}

	// ******************************************************************************************************************
	// *******************************************CALLBACK HANDLER*******************************************************
	// ******************************************************************************************************************
	
	public synchronized boolean checkLoginLost() throws PKCS11Exception{
		// Returns true only when it finds the user logged out on the token and logs in again with
		// a password from the callback handler. Every other path returns false, and the first two
		// checks return before any session is borrowed.
		if (Util.isDebug()) {
			Util.log("Pkcs11VirtualToken.checkLogin()");
		}
		
		// callbackHandler == null means we should not perform operations with callback handler
		if (callbackHandler == null) {
			if (Util.isDebug()) {
				Util.log("Pkcs11VirtualToken.checkLogin(), no callback parameter");
			}
			return false;
		}
		
		// in case we never was logged in we should not check login state
		if(!isLoggedIn) {
			if (Util.isDebug()) {
				Util.log("Pkcs11VirtualToken.checkLogin(), was never logged in");
			}
			return false;
		}
		
		if (Util.isDebug()) {
			Util.log("Pkcs11VirtualToken.checkLogin(), checking login state");
		}

		// Only the normal-user role is checked and restored here; an SO login state does not count
		// as logged in for this test.
		long whom = CKU_USER;
		Pkcs11Session session = getObjectSession();
		try {
			long sessionId = session.getSessionId();
			CK_SESSION_INFO sessionInfo = pkcs11.C_GetSessionInfo(sessionId);
			if (checkSessionLoginState(sessionInfo, whom)) {
				// we are already logged in
				if (Util.isDebug()) {
					Util.log("Pkcs11VirtualToken.checkLogin(), user is logged in");
				}
				return false;
			} else {
				// we are not logged in
				if (Util.isDebug()) {
					Util.log("Pkcs11VirtualToken.checkLogin(), user is not logged in, do login");
				}
				
				// Prompts through the stored handler. A handler failure surfaces as an unchecked
				// ProviderException rather than as a PKCS11Exception.
				char[] password = getCallbackPassword();
				pkcs11.C_Login(session.getSessionId(), whom, ByteArrayUtil.char2utf8bytes(password));
				isLoggedIn = true;
				
				return true;
			}
		} finally {
			releaseSession(session);
		}
	}
	
	private char[] getCallbackPassword() throws PKCS11Exception {
		// The prompt is built from the token's label and serial number; label "T1" and serial "42"
		// give "T1 S/N 42 password: ".
		Pkcs11TokenInfo info = getInfo();
		StringBuilder sb = new StringBuilder();
		sb.append(info.getLabel());
		sb.append(" S/N ");
		sb.append(info.getSerialNumber());
		sb.append(" password: ");
		
		Pkcs11PasswordCallback callback = new Pkcs11PasswordCallback(sb.toString());
		
		try {
			// Any exception from the handler, including an unsupported-callback error, is wrapped
			// into ProviderException with the original kept as its cause.
			callbackHandler.handle(new Callback[] {callback});
		} catch (Exception e) {
			ProviderException pe = new ProviderException("Unable to perform password callback");
			pe.initCause(e);
			throw pe;
		}
		// PasswordCallback.getPassword returns a copy, so clearing the callback afterwards wipes
		// only its internal array, and the returned copy stays usable.
		char[] password =  callback.getPassword();
		callback.clearPassword();
		return password;
	}
	
	private static class Pkcs11PasswordCallback extends PasswordCallback {
		public Pkcs11PasswordCallback(String prompt) {
			// Passing false asks the handler not to echo the typed password.
			super(prompt, false);
		}
	}
	
	public synchronized void loginAs(char[] password, long whom) throws PKCS11Exception {
		// If the session already shows the requested role logged in, no C_Login is issued; on
		// either path the isLoggedIn flag ends up true. The whom value goes straight to C_Login,
		// for example CKU_USER or CKU_SO.
		if (Util.isDebug()) {
			Util.log("Pkcs11VirtualToken.loginAs(), whom: " + whom);
		}
		Pkcs11Session session = getObjectSession();
		try {
			long sessionId = session.getSessionId();
			CK_SESSION_INFO sessionInfo = pkcs11.C_GetSessionInfo(sessionId);
			if (checkSessionLoginState(sessionInfo, whom)) {
				// we are already logged in
				if (Util.isDebug()) {
					Util.log("Pkcs11VirtualToken.loginAs(), user is logged in");
				}
			} else {
				// we are not logged in
				if (Util.isDebug()) {
					Util.log("Pkcs11VirtualToken.loginAs(), user is not logged in, do login");
				}
				// getPassword swaps a null password for defaultPassword before the UTF-8
				// conversion.
				pkcs11.C_Login(session.getSessionId(), whom, ByteArrayUtil.char2utf8bytes(getPassword(password)));
			}
			isLoggedIn = true;
		} finally {
			releaseSession(session);
		}
	}
	
	public synchronized void loginAs(CallbackHandler callbackHandler, long whom) throws PKCS11Exception {
		if (Util.isDebug()) {
			Util.log("Pkcs11VirtualToken.loginAs(), whom: " + whom);
		}
		Pkcs11Session session = getObjectSession();
		try {
			long sessionId = session.getSessionId();
			CK_SESSION_INFO sessionInfo = pkcs11.C_GetSessionInfo(sessionId);
			if (checkSessionLoginState(sessionInfo, whom)) {
				// we are already logged in
				if (Util.isDebug()) {
					Util.log("Pkcs11VirtualToken.loginAs(), user is logged in");
				}
			} else {
				// we are not logged in
				if (Util.isDebug()) {
					Util.log("Pkcs11VirtualToken.loginAs(), user is not logged in, do login");
				}
				// The handler must be stored before getCallbackPassword runs, because that method
				// reads the field. It is stored only when a login is actually needed, and it
				// replaces any handler set earlier.
				this.callbackHandler = callbackHandler;
				pkcs11.C_Login(session.getSessionId(), whom, ByteArrayUtil.char2utf8bytes(getCallbackPassword()));
			}
			isLoggedIn = true;
		} finally {
			releaseSession(session);
		}
	}

	private boolean checkSessionLoginState(CK_SESSION_INFO sessionInfo, long whom) {
		// For the normal user, either the read-only or the read/write user state counts. For any
		// other role, only the read/write SO state counts, since PKCS#11 defines no read-only SO
		// state.
		if (whom == CKU_USER) {
			return sessionInfo.state == CKS_RO_USER_FUNCTIONS || sessionInfo.state == CKS_RW_USER_FUNCTIONS;
		} else {
			return sessionInfo.state == CKS_RW_SO_FUNCTIONS;
		}
	}

	private boolean checkSessionLoginState(CK_SESSION_INFO sessionInfo) {
		// True for any logged-in role, user or SO; used where the role does not matter.
		return sessionInfo.state == CKS_RO_USER_FUNCTIONS || sessionInfo.state == CKS_RW_USER_FUNCTIONS || sessionInfo.state == CKS_RW_SO_FUNCTIONS;
	}

	public synchronized void setPassword(char[] oldPassword, char[] newPassword) throws PKCS11Exception {
		Pkcs11Session session = getObjectSession();
		try {
			long sessionId = session.getSessionId();
			CK_SESSION_INFO sessionInfo = pkcs11.C_GetSessionInfo(sessionId);
			// When already logged in as either role, C_SetPIN changes the PIN of whichever role is
			// logged in; a null old password becomes defaultPassword.
			if (checkSessionLoginState(sessionInfo)) {
				// we are already logged in
				pkcs11.C_SetPIN(session.getSessionId(), ByteArrayUtil.char2utf8bytes(getPassword(oldPassword)), ByteArrayUtil.char2utf8bytes(newPassword));
			} else {
				// we are not logged in
				pkcs11.C_Login(session.getSessionId(), CKU_USER, ByteArrayUtil.char2utf8bytes(getPassword(oldPassword)));
				// When not logged in, the code first logs in as the normal user with the old
				// password, because C_SetPIN needs a logged-in session.
				pkcs11.C_SetPIN(session.getSessionId(),  ByteArrayUtil.char2utf8bytes(getPassword(oldPassword)), ByteArrayUtil.char2utf8bytes(newPassword));
			}
		} finally {
			releaseSession(session);
		}
	}

	public synchronized void logout() throws PKCS11Exception {
		if (Util.isDebug()) {
			Util.log("Pkcs11VirtualToken.logout()");
		}
		Pkcs11Session session = getObjectSession();
		try {
			long sessionId = session.getSessionId();
			CK_SESSION_INFO sessionInfo = pkcs11.C_GetSessionInfo(sessionId);
			// C_Logout is called only when the token reports some login, so a session that is not
			// logged in skips the native logout.
			if (checkSessionLoginState(sessionInfo)) {
				if (Util.isDebug()) {
					Util.log("user is logged in, do logout");
				}
				// we are logged in
				pkcs11.C_Logout(sessionId);
			} else {
				if (Util.isDebug()) {
					Util.log("user was not logged in");
				}
				// we are not logged in
			}
			// The flag is cleared on both branches, so a later ensureLoggedIn logs in again.
			isLoggedIn = false;
		} finally {
			releaseSession(session);
		}
	}

	public synchronized void ensureLoggedIn(char[] password) throws PKCS11Exception {
		// Decides only from the local flag; if the token dropped the login without logout being
		// called, nothing happens here.
		if (!isLoggedIn) {
			login(password);
		}
	}

	public String getSerialNumber() throws PKCS11Exception {
		CK_TOKEN_INFO tokenInfo = getTokenInfo();
		// Builds the string from the raw character array without trimming, so any blank padding
		// the token reports is kept.
		return new String(tokenInfo.serialNumber);
	}

	private char[] getPassword(char[] password) throws PKCS11Exception {
		if (password != null) {
			return password;
		} else {
			return defaultPassword.toCharArray();
		}
	}

	public final String getDefaultPassword() {
		return defaultPassword;
	}

	public final void setDefaultPassword(String defaultPassword) {
		this.defaultPassword = defaultPassword;
	}

	public final void closeAllSessions() throws PKCS11Exception {
		// Closes the library's sessions for this slot through C_CloseAllSessions and leaves the
		// pool maps untouched. Pooled entries whose handles become invalid are removed later when
		// checkSessions sees CKR_SESSION_HANDLE_INVALID.
		pkcs11.C_CloseAllSessions(slotId);
	}

	public final void closePoolSessions() throws PKCS11Exception {
		sessionPool.closeAllSessions();
	}

	public final void closeSession(long sessionId) throws PKCS11Exception {
		// The session is found in the operation pool and locked before being closed; a missing id
		// throws ProviderException.
		sessionPool.findLockedSession(sessionId).close(this);
	}

	/**
	 * Closes pooled sessions and probes token availability.
	 *
	 * @return <i>true</i> if token still connected, <i>false</i> otherwise.
	 * @throws PKCS11Exception
	 */
	public boolean reInitialize() throws PKCS11Exception {
		// The pool is emptied before probing, so even when this returns true the next borrow opens
		// new sessions.
		closePoolSessions();
		
		if (Util.isDebug()) {
			Util.log("Pkcs11VirtualToken.reInitialize()");
		}
		
		// C_GetSlotList(true) lists only slots that have a token present, so a removed token makes
		// this return false even though its slot still exists.
		long[] slots = pkcs11.C_GetSlotList(true);
		for (long slot : slots) {
			if (slot == slotId) {
				return true;
			}
		}
		return false;
	}

	static boolean isSessionStale(PKCS11Exception e) {
		// These two codes mean the handle no longer exists on the token side, so the pooled entry
		// can be discarded; checkSessions keeps sessions that fail with any other code.
		return e.getErrorCode() == CKR_SESSION_HANDLE_INVALID || e.getErrorCode() == CKR_SESSION_CLOSED;
	}

	void removeSession(Pkcs11Session session) {
		sessionPool.removeSession(session);
	}

	public synchronized void setCallbackHandler(CallbackHandler callbackHandler) {
		if (Util.isDebug()) {
			Util.log("Pkcs11VirtualToken.setCallbackHandler(), initializing callback handler, vsi: " + virtualSlotId);
		}
		// The first handler wins: later calls are ignored while one is stored, whereas
		// loginAs(CallbackHandler) overwrites it.
		if (this.callbackHandler == null) {
			if (Util.isDebug()) {
				Util.log("Pkcs11VirtualToken.setCallbackHandler(), new callback handler: " + callbackHandler);
			}
			this.callbackHandler = callbackHandler;
		} else {
			if (Util.isDebug()) {
				Util.log("Pkcs11VirtualToken.setCallbackHandler(), callback handler is already present");
			}
		}
	}

	// ******************************************************************************************************************
	// ****************************************************SESSION POOL**************************************************
	// ******************************************************************************************************************

	private class Pkcs11SessionPool {

		/**
		 * The same instance as the enclosing token, passed in from its constructor.
		 */
		private final Pkcs11VirtualToken virtualToken;
		
		/**
		 * Both maps are keyed by session handle, and each map also serves as the lock for its own
		 * contents.
		 */
		private final Map<Long, Pkcs11Session> operationSessionsPool = new HashMap<Long, Pkcs11Session>();
		private final Map<Long, Pkcs11Session> objectSessionsPool = new HashMap<Long, Pkcs11Session>();

		/**
		 * Per-map upper bounds fixed at construction; getOperationSession and getObjectSession
		 * refuse to grow past them.
		 */
		private final int maxObjectSessions, maxOperationSessions;

		public Pkcs11SessionPool(Pkcs11VirtualToken virtualToken) throws PKCS11Exception {
			this.virtualToken = virtualToken;
			
			// The token's reported maximum read/write session count, read through the unguarded
			// getInfoInt path.
			final long maxRwSessionCount = virtualToken.getInfoInt().getMaxRwSessionCount();
			if (Util.isDebug()) {
				Util.log("Pkcs11SessionPool(), token.ulMaxRwSessionCount: " + getTokenInfo().ulMaxRwSessionCount + ", determined maxRwSessionCount: " + maxRwSessionCount);
			}

			// With both properties unset, a maximum of 10 splits into 5 object and 5 operation
			// sessions, while a maximum of 7 gives 3 object and 4 operation, the extra slot going
			// to operations.
			if (maxObjectSessionCount <= 0 && maxOperationSessionCount <= 0)
			{
				// default objectSessions / operationSessions boundaries
				maxObjectSessions = (int) (maxRwSessionCount / 2L);
				maxOperationSessions = (int) (maxRwSessionCount - maxObjectSessions);
			} else if (maxObjectSessionCount <= 0) {
				maxOperationSessions = maxOperationSessionCount;
				maxObjectSessions = (int) (maxRwSessionCount - maxOperationSessions);
			} else if (maxOperationSessionCount <= 0) {
				maxObjectSessions = maxObjectSessionCount;
				maxOperationSessions = (int) (maxRwSessionCount - maxObjectSessions);
			} else {
				maxObjectSessions = maxObjectSessionCount;
				maxOperationSessions = maxOperationSessionCount;
			}
			if (Util.isDebug()) {
				Util.log("Pkcs11SessionPool(), maxObjectSessions: " + maxObjectSessions + ", maxOperationSessions: " + maxOperationSessions);
			}

			// Rejects any split where either side is zero or negative or the total exceeds the
			// token maximum. Both properties at 6 with a maximum of 10 sum to 12 and throw, and a
			// token maximum of 1 fails by default because the object side gets 0.
			if (maxObjectSessions <= 0 || maxOperationSessions <= 0 || maxObjectSessions > maxRwSessionCount || maxOperationSessions > maxRwSessionCount || maxObjectSessions + maxOperationSessions > maxRwSessionCount) {
				throw new ProviderException("Invalid PKCS#11 object or operation session boundaries configuration");
			}
		}

		public void removeSession(Pkcs11Session session) {
			// Picks the map from the session's own type flag, so the session is removed from the
			// pool it was added to.
			Map<Long, Pkcs11Session> pool = (session.isObject() ? objectSessionsPool : operationSessionsPool);
			synchronized (pool) {
				pool.remove(session.getSessionId());
			}
		}

		public void checkSessions() {
			Collection<Pkcs11Session> pool;
			synchronized (operationSessionsPool) {
				// The snapshot is copied under the lock so that the native probes below run
				// without holding the map lock, which lets removeSession take that lock.
				pool = new ArrayList<Pkcs11Session>(operationSessionsPool.values());
			}
			if (Util.isDebug()) {
				Util.log("Pkcs11SessionPool.checkSessions(), operationSessionsPool size: " + pool.size());
			}
			for (Iterator<Pkcs11Session> iterator = pool.iterator(); iterator.hasNext();) {
				Pkcs11Session next = iterator.next();
				long sessionId = next.getSessionId();
				try {
					if (Util.isDebug()) {
						Util.log("Pkcs11SessionPool.checkSessions(), checking operation session, id: " + sessionId);
					}
					virtualToken.checkSession(sessionId);
				} catch (PKCS11Exception e) {
					// Stale handles are dropped. CKR_FUNCTION_FAILED gets exactly one retry, and
					// any other error, or a failure on retry that is not stale, leaves the session
					// pooled.
					if (isSessionStale(e)) {
						if (Util.isDebug()) {
							Util.log("operation session is stale, removing, id: " + sessionId);
						}
						removeSession(next);
					} else if (e.getErrorCode() == CKR_FUNCTION_FAILED) {
						if (Util.isDebug()) {
							Util.log("operation session check failed, retrying, id: " + sessionId);
						}
						try {
							virtualToken.checkSession(sessionId);
						} catch (PKCS11Exception e1) {
							if (isSessionStale(e1)) {
								if (Util.isDebug()) {
									Util.log("operation session is stale, removing, id: " + sessionId);
								}
								removeSession(next);
							} else {
								if (Util.isDebug()) {
									Util.log("operation session check failed, ignoring, id: " + sessionId);
									e1.printStackTrace();
								}
							}
						}
					} else {
						if (Util.isDebug()) {
							Util.log("operation session check failed, ignoring, id: " + sessionId);
							e.printStackTrace();
						}
					}
				}
			}
			// The object pool goes through the same snapshot, probe, single retry and removal
			// steps as the operation pool above.
			synchronized (objectSessionsPool) {
				pool = new ArrayList<Pkcs11Session>(objectSessionsPool.values());
			}
			if (Util.isDebug()) {
				Util.log("Pkcs11SessionPool.checkSessions(), objectSessionsPool size: " + pool.size());
			}
			for (Iterator<Pkcs11Session> iterator = pool.iterator(); iterator.hasNext();) {
				Pkcs11Session next = iterator.next();
				long sessionId = next.getSessionId();
				try {
					if (Util.isDebug()) {
						Util.log("Pkcs11SessionPool.checkSessions(), checking object session, id: " + sessionId);
					}
					virtualToken.checkSession(sessionId);
				} catch (PKCS11Exception e) {
					if (isSessionStale(e)) {
						if (Util.isDebug()) {
							Util.log("object session is stale, removing, id: " + sessionId);
						}
						removeSession(next);
					} else if (e.getErrorCode() == CKR_FUNCTION_FAILED) {
						if (Util.isDebug()) {
							Util.log("object session check failed, retrying, id: " + sessionId);
						}
						try {
							virtualToken.checkSession(sessionId);
						} catch (PKCS11Exception e1) {
							if (isSessionStale(e1)) {
								if (Util.isDebug()) {
									Util.log("object session is stale, removing, id: " + sessionId);
								}
								removeSession(next);
							} else {
								if (Util.isDebug()) {
									Util.log("object session check failed, ignoring, id: " + sessionId);
									e1.printStackTrace();
								}
							}
						}
					} else {
						if (Util.isDebug()) {
							Util.log("object session check failed, ignoring, id: " + sessionId);
							e.printStackTrace();
						}
					}
				}
			}
		}

		public void closeAllSessions() {
			synchronized (operationSessionsPool) {
				// Close errors are swallowed by closeSession, so every entry is tried and the map
				// is cleared even if some closes fail.
				for (Pkcs11Session session : operationSessionsPool.values()) {
					closeSession(session);
				}
				operationSessionsPool.clear();
			}
			synchronized (objectSessionsPool) {
				for (Pkcs11Session session : objectSessionsPool.values()) {
					closeSession(session);
				}
				objectSessionsPool.clear();
			}
		}

		private void closeSession(Pkcs11Session session) {
			if (Util.isDebug()) {
				Util.log("Pkcs11SessionPool.closeSession(), session id: " + session.getSessionId());
			}
			try {
				// Any PKCS11Exception from close is printed only in debug mode and otherwise
				// dropped, so one failing close cannot stop the others.
				session.close(Pkcs11VirtualToken.this);
			} catch (PKCS11Exception e) {
				if (Util.isDebug()) {
					Util.log("Pkcs11SessionPool.closeSession(), error:");
					e.printStackTrace();
				}
			}
		}

		public Pkcs11Session findLockedSession(long sessionId) {
			if (Util.isDebug()) {
				Util.log("Pkcs11SessionPool.findLockedSession(), looking for locked operation session, id: " + sessionId + ", pool size: " + operationSessionsPool.size());
			}
			synchronized (operationSessionsPool) {
				Pkcs11Session session = operationSessionsPool.get(sessionId);
				if (session == null) {
					throw new ProviderException(MessageFormat.format("Failed to find locked session, id {0}.", sessionId));
				}
				if (Util.isDebug()) {
					Util.log("Pkcs11SessionPool.findLockedSession(), locked session found, session id: " + session.getSessionId());
				}
				// Locking while the map lock is held keeps getOperationSession, which takes the
				// same lock, from handing out this session between the lookup and the lock.
				return session.lock();
			}
		}


		Pkcs11Session findSession(long sessionId) {
			if (Util.isDebug()) {
				Util.log("Pkcs11SessionPool.findSession(), looking for operation session, id: " + sessionId + ", pool size: " + operationSessionsPool.size());
			}
			synchronized (operationSessionsPool) {
				// The operation pool is searched before the object pool, and each map is locked
				// only while it is being read.
				Pkcs11Session session = operationSessionsPool.get(sessionId);
				if (session != null) {
					if (Util.isDebug()) {
						Util.log("Pkcs11SessionPool.findSession(), operation session found, session id: " + session.getSessionId());
					}
					return session;
				}
			}
			if (Util.isDebug()) {
				Util.log("Pkcs11SessionPool.findSession(), operation session not found");
				Util.log("Pkcs11SessionPool.findSession(), looking for object session, id: " + sessionId + ", pool size: " + objectSessionsPool.size());
			}
			synchronized (objectSessionsPool) {
				Pkcs11Session session = objectSessionsPool.get(sessionId);
				if (session != null) {
					if (Util.isDebug()) {
						Util.log("Pkcs11SessionPool.findSession(), object session found, session id: " + session.getSessionId());
					}
					return session;
				}
			}
			if (Util.isDebug()) {
				Util.log("Pkcs11SessionPool.findSession(), object session not found");
			}
			return null;
		}

		public int getSessionCount() {
			// The two sizes are read under separate locks, so the sum is not a single atomic
			// snapshot when sessions are being added or removed.
			return getOperationSessionCount() + getObjectSessionCount();
		}

		public int getOperationSessionCount() {
			synchronized (operationSessionsPool) {
				return operationSessionsPool.size();
			}
		}

		public int getObjectSessionCount() {
			synchronized (objectSessionsPool) {
				return objectSessionsPool.size();
			}
		}

		/**
		 * Synchronized on the pool as well, so two callers cannot both pass the limit check before
		 * either adds a session; the map lock is released only while the new session is opened.
		 */
		public synchronized Pkcs11Session getOperationSession() throws PKCS11Exception {
			synchronized (operationSessionsPool) {
				// Reuses an unlocked session. Locking it while the map lock is held stops another
				// thread from taking the same one.
				Pkcs11Session session = findFreeSession(false);
				if (session != null) {
					return session.lock();
				}
				// With a limit of 5 and five sessions all locked, a sixth concurrent request fails
				// at once with ProviderException instead of waiting.
				if (operationSessionsPool.size() >= maxOperationSessions) {
					throw new ProviderException(MessageFormat.format("Session count exceeds max value {0}.", maxOperationSessions));
				}
			}
			if (Util.isDebug()) {
				Util.log("Pkcs11SessionPool.getOperationSession(), creating new session, virtual slot id: " + virtualSlotId);
			}
			// If creating the session throws, nothing is added to the pool and the exception
			// reaches the caller.
			Pkcs11Session session = new Pkcs11Session(virtualToken, false);
			synchronized (operationSessionsPool) {
				operationSessionsPool.put(session.getSessionId(), session);
			}
			if (Util.isDebug()) {
				Util.log("Pkcs11SessionPool.getOperationSession(), new session pooled, virtual slot id: " + virtualSlotId + ", session id: " + session.getSessionId());
			}
			return session.lock();
		}

		/**
		 * Same steps as getOperationSession, using the object map and its limit.
		 */
		public synchronized Pkcs11Session getObjectSession() throws PKCS11Exception {
			synchronized (objectSessionsPool) {
				Pkcs11Session session = findFreeSession(true);
				if (session != null) {
					return session.lock();
				}
				if (objectSessionsPool.size() >= maxObjectSessions) {
					throw new ProviderException(MessageFormat.format("Session count exceeds max value {0}.", maxObjectSessions));
				}
			}
			if (Util.isDebug()) {
				Util.log("Pkcs11SessionPool.getObjectSession(), creating new session, virtual slot id: " + virtualSlotId);
			}
			Pkcs11Session session = new Pkcs11Session(virtualToken, true);
			synchronized (objectSessionsPool) {
				objectSessionsPool.put(session.getSessionId(), session);
			}
			if (Util.isDebug()) {
				Util.log("Pkcs11SessionPool.getObjectSession(), new session pooled, virtual slot id: " + virtualSlotId + ", session id: " + session.getSessionId());
			}
			return session.lock();
		}

		public synchronized void releaseSession(Pkcs11Session session) {
			// A null session is ignored, so callers can release in finally even when borrowing
			// failed before the variable was assigned.
			if (session == null) {
				return;
			}
			session.release();
		}

		private Pkcs11Session findFreeSession(boolean objectSession) throws PKCS11Exception {
			// Iterates the live map view, so callers must hold that map's lock, as both get
			// methods do.
			Collection<Pkcs11Session> pool = (objectSession ? objectSessionsPool : operationSessionsPool).values();
			if (Util.isDebug()) {
				Util.log("Pkcs11SessionPool.findFreeSession(), looking for free " + (objectSession ? "object" : "operation") + " session , pool size: " + pool.size());
			}
			for (Pkcs11Session session : pool) {
				// Returns the first unlocked session in HashMap iteration order, with no ordering
				// or fairness between sessions.
				if (!session.isLocked()) {
					if (Util.isDebug()) {
						Util.log("Pkcs11SessionPool.findFreeSession(), free session found, session id: " + session.getSessionId());
					}
					return session;
				}
			}
			if (Util.isDebug()) {
				Util.log("Pkcs11SessionPool.findFreeSession(), could not find free session");
			}
			return null;
		}
	}
}

package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.util.NativeLibraryLoader;

import iaik.pkcs.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Connector;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;
import iaik.pkcs.pkcs11.wrapper.PKCS11Implementation;

import java.io.IOException;
import java.security.ProviderException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Used for work with PKCS#11 libraries. Allows to create new token objects
 * ({@link Pkcs11VirtualToken}), for specified PKCS#11 library path and slot id.
 * 
 * @see Pkcs11VirtualToken
 */
@SuppressWarnings("deprecation")
public class Pkcs11Factory implements PKCS11Constants {
	
	/**
	 * Singleton instance
	 */
	private static Pkcs11Factory instance;
	
	/**
	 * Maps paths of libraries and connected PKCS#11 objects
	 */
	private final Map<String, PKCS11> pkcs11Map = new HashMap<String, PKCS11>();

	/**
	 * Contains all created virtual tokens
	 */
	private final List<Pkcs11VirtualToken> tokens = new ArrayList<Pkcs11VirtualToken>();

	/**
	 * Wrapper library loaded in constructor
	 */
	private String wrapperLib;

	/**
	 * Last assigned virtual slot id. Assigned ids start with one.
	 */
	private volatile long virtualSlotId = 0;

	/**
	 * Creates new instance of the factory and loads the PKCS#11 wrapper
	 * library it will use.
	 * 
	 */
	private Pkcs11Factory() throws IOException {
		// The returned wrapper library is kept because every module connection in getPkcs11 is
		// made through it.
		NativeLibraryLoader loader = NativeLibraryLoader.getInstance("avjceprov");
		this.wrapperLib = loader.loadLibrary("pkcs11wrapper");
	}

	/**
	 * Method provides the access to the singleton instance of the factory.
	 * 
	 * @return Instance of factory.
	 * @throws IOException
	 */
	public static synchronized Pkcs11Factory getInstance() throws IOException {
		// The factory is created lazily on first use; if the constructor throws, instance stays
		// null and the next call tries again.
		if (instance == null) {
			instance = new Pkcs11Factory();
		}
		return instance;
	}

	/**
	 * Create's a new virtual token for the library (specified by library) and
	 * the first slot with a token present. If a virtual token for that library
	 * and slot already exists, the existing token is simply returned.
	 * 
	 * @param library
	 *            Path to PKCS#11 library.
	 * 
	 * @return Existing or newly created token for specified library.
	 * @throws PKCS11Exception
	 * @throws IOException
	 */
	public synchronized Pkcs11VirtualToken registerVirtualToken(String library)
			throws PKCS11Exception, IOException {
		// The cast picks the overload that uses the first slot with a token present, not the long
		// slot id overload.
		return registerVirtualToken(library, (Object) null);
	}

	public synchronized Pkcs11VirtualToken registerVirtualToken(String library,
			long slotId) throws PKCS11Exception, IOException {
		// No init argument and caching off; an init argument only takes effect when the library is
		// not yet connected.
		return registerVirtualToken(library, slotId, null, false);
	}

	public synchronized Pkcs11VirtualToken registerVirtualToken(String library,
			long slotId, Object initArg, boolean caching) throws PKCS11Exception, IOException {
		if (Util.isDebug()) {
			Util.log("attempting to register new virtual token: " +
					library + ", slotId: " + slotId);
		}
		PKCS11 pkcs11 = getPkcs11(library, initArg);
		Pkcs11VirtualToken token = createToken(pkcs11, library, slotId);
		// Caching is set on existing tokens too, so registering again overrides the earlier
		// setting.
		token.setCachingEnabled(caching);
		return token;
	}

	private Pkcs11VirtualToken createToken(PKCS11 pkcs11, String library, long slotId)
			throws PKCS11Exception {
		// A virtual token is keyed by library connection and physical slot, so the same pair
		// always yields the same token.
		Pkcs11VirtualToken token = findToken(pkcs11, slotId);
		if (Util.isDebug()) {
			Util.log("looking for existent virtual token with sloId: " + slotId);
		}
		if (token == null) {
			// Pre-increment makes the first assigned id 1, matching the clamp in getVirtualToken.
			token = new Pkcs11VirtualToken(pkcs11, library, slotId,
					++virtualSlotId);
			tokens.add(token);
			if (Util.isDebug()) {
				Util.log("new virtual token registered, id: " + virtualSlotId);
			}
		} else if (Util.isDebug()) {
			Util.log("virtual token already registered, id: " +
					token.getVirtualSlotId());
		}
		return token;
	}

	public synchronized Pkcs11VirtualToken registerVirtualToken(String library,
			Object initArg) throws PKCS11Exception, IOException {
		long slotId = 0;
		if (Util.isDebug()) {
			Util.log("attempting to register new virtual token: " +
					library + ", slotId: first available");
		}
		PKCS11 pkcs11 = getPkcs11(library, initArg);

		// Only slots with a token present are listed; the first one is used, and an empty list
		// fails with IOException.
		long slots[] = pkcs11.C_GetSlotList(true);
		if (Util.isDebug()) {
			Util.log("found " + slots.length + " slots with token");
		}
		if (slots.length == 0) {
			throw new IOException("no slots available");
		} else {
			slotId = slots[0];
		}
		Pkcs11VirtualToken token = createToken(pkcs11, library, slotId);
		return token;
	}

	/**
	 * Connects and initialises the library without requiring any slot or token.
	 */
	public synchronized PKCS11 registerLibrary(String library, Object initArg)
			throws PKCS11Exception, IOException {
		if (Util.isDebug()) {
			Util.log("attempting to register new library: " +
					library + ", slotId: even if not available");
		}
		return getPkcs11(library, initArg);
	}

	private Pkcs11VirtualToken findToken(PKCS11 pkcs11, long slotId) {
		for (Pkcs11VirtualToken token : tokens) {
			// The token may hold the connection as either its PKCS11 or its implementation object,
			// so both are compared.
			if (token.getPkcs11().equals(pkcs11) || token.getPkcs11Impl().equals(pkcs11)) {
				if (token.getSlotId() == slotId) {
					return token;
				}
			}
		}
		return null;
	}

	@SuppressWarnings("javadoc")
	private PKCS11 getPkcs11(String library, Object initArg)
			throws IOException, PKCS11Exception {
		// One connection per path string; a different spelling of the same file gets its own
		// connection, and initArg is ignored once connected.
		if (!pkcs11Map.containsKey(library)) {
			if (Util.isDebug()) {
				Util.log("connecting pkcs11 library with wrapper");
			}
			PKCS11 pkcs11 = PKCS11Connector.connectToPKCS11Module(library,
						wrapperLib);
			CK_C_INITIALIZE_ARGS initArgs = new CK_C_INITIALIZE_ARGS();
			// Lets the module use operating system locking so it can be called from several
			// threads.
			initArgs.flags = CKF_OS_LOCKING_OK;
			if (initArg != null)
				initArgs.pReserved = initArg;
			try {
				if (Util.isDebug()) {
					Util.log("initializing pkcs11");
				}
				pkcs11.C_Initialize(initArgs);
				if (Util.isDebug()) {
					Util.log("pkcs11 initialized successfully");
				}
			} catch (PKCS11Exception e) {
				// Tolerated so a module already initialised in this process is still connected and
				// cached; any other error leaves the map unchanged.
				if (e.getErrorCode() == CKR_CRYPTOKI_ALREADY_INITIALIZED) {
					if (Util.isDebug()) {
						if (Util.isDebug()) {
							Util.log("pkcs11 already initialized");
						}
					}
				} else {
					if (pkcs11 instanceof PKCS11Implementation) {
						((PKCS11Implementation) pkcs11).close();
					}
					throw e;
				}
			}

			pkcs11Map.put(library, pkcs11);
		}
		return pkcs11Map.get(library);
	}

	/**
	 * Returns a virtual token with a given ID.
	 * 
	 * @param virtualSlotID
	 *            ID of a virtual token to be returned.
	 * @return
	 *         Virtual token that has an ID equal to virtualSlotID.
	 * 
	 */
	public final synchronized Pkcs11VirtualToken getVirtualToken(long virtualSlotID) {
		// Ids below 1 are treated as 1, so 0 or a negative id returns the first registered token.
		if (virtualSlotID < 1) {
			virtualSlotID = 1;
		}
		for (Pkcs11VirtualToken token : tokens) {
			if (token.getVirtualSlotId() == virtualSlotID) {
				return token;
			}
		}
		throw new ProviderException(MessageFormat.format(
				"No PKCS#11 virtual token with id {0} found.", virtualSlotID));
	}

	/**
	 * Class is a singleton, so prohibit cloning.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * Closes pool sessions of all tokens, finalizes the connected libraries
	 * and clears the registered tokens and libraries.
	 */
	public synchronized void close() {
		// Sessions are closed before C_Finalize, because finalizing ends all of the module's
		// sessions; a failure on one token does not stop the others.
		for (Pkcs11VirtualToken token : tokens) {
			try {
				token.closePoolSessions();
			} catch (PKCS11Exception e) {
				if (Util.isDebug()) {
					Util.log("error closing sessions");
					e.printStackTrace();
				}
			}
		}

		Collection<PKCS11> values = pkcs11Map.values();
		for (PKCS11 pkcs11 : values) {
			// Only PKCS11Implementation connections are finalized and closed; others are just
			// dropped from the map.
			if (pkcs11 instanceof PKCS11Implementation) {
				PKCS11Implementation pkcs11Impl = (PKCS11Implementation) pkcs11;
				try {
					pkcs11Impl.C_Finalize(null);
				} catch (PKCS11Exception e) {
					if (Util.isDebug()) {
						Util.log("error finalizing pkcs11 impl");
						e.printStackTrace();
					}
				}
				pkcs11Impl.close();
			}
		}
		tokens.clear();
		pkcs11Map.clear();
		// Reset so ids start again at 1 for tokens registered after close.
		virtualSlotId = 0;
	}

	/**
	 * Returns the number of registered virtual tokens
	 * 
	 * @return tokens number
	 */
	public int getVirtualTokenCount() {
		return tokens.size();
	}

}

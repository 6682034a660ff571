package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.util.NativeLibraryLoader;

import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.security.Provider;
import java.security.ProviderException;

import sun.security.util.ObjectIdentifier;

/**
 * Base of the PKCS#11 providers. The constructor loads the provider's libraries and tokens
 * ({@link #load(NativeLibraryLoader)}) and then registers its services ({@link #install()}).
 * A provider works on its virtual token; a provider using the soft token also computes digests and
 * other keyless operations there.
 */
public abstract class PeltelinProvider extends Provider {

	private static final long serialVersionUID = -3571432938046233262L;

	/**
	 * Name under which the libraries of the providers are loaded.
	 */
	static final String LIBRARY_LOADER_NAME = "avjceprov";

	private final String configFile;

	private final boolean usingSoftToken;

	private transient Pkcs11VirtualToken virtualToken;

	private transient Pkcs11VirtualToken softVirtualToken;

	private transient TemplateFactory templateFactory;

	private transient PKCS11 pkcs11;

	/**
	 * Provider without configuration file and without soft token.
	 */
	protected PeltelinProvider(String name, double version, String info) throws ProviderException {
		this(name, version, info, null, true, false);
	}

	/**
	 * @param configFile
	 *            configuration file of the device, null when there is none
	 * @param alreadyInitialized
	 *            true when the provider's device token is bound later (by a key store load);
	 *            false when load must bind it
	 * @param usingSoftToken
	 *            true when the provider uses the soft token
	 */
	protected PeltelinProvider(String name, double version, String info, String configFile, boolean alreadyInitialized,
			boolean usingSoftToken) throws ProviderException {
		super(name, version, info);
		this.configFile = configFile;
		this.usingSoftToken = usingSoftToken;
		try {
			load(NativeLibraryLoader.getInstance(LIBRARY_LOADER_NAME));
		} catch (IOException e) {
			throw new ProviderException("Failed to load provider " + name + ": " + e.getMessage(), e);
		} catch (PKCS11Exception e) {
			throw new ProviderException("Failed to load provider " + name + ": " + e.getMessage(), e);
		}
		if (!alreadyInitialized && virtualToken == null) {
			throw new ProviderException("Provider " + name + " has no virtual token.");
		}
		install();
	}

	/**
	 * Loads the libraries and prepares the tokens of the provider.
	 */
	protected void load(NativeLibraryLoader libraryLoader) throws IOException, PKCS11Exception {
	}

	/**
	 * Registers the services of the provider.
	 */
	protected void install() {
	}

	/**
	 * Closes the sessions the provider's virtual token holds.
	 */
	public void close() {
		if (virtualToken != null) {
			try {
				virtualToken.closePoolSessions();
			} catch (PKCS11Exception e) {
				if (Util.isDebug()) {
					Util.log("PeltelinProvider.close(), error: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Registers the OID of an algorithm as an alias of its standard name, in both the plain and
	 * the "OID." form.
	 */
	protected void putAlgAlias(String type, ObjectIdentifier oid, String standardName) {
		put("Alg.Alias." + type + "." + oid, standardName);
		put("Alg.Alias." + type + ".OID." + oid, standardName);
	}

	/**
	 * Registers the names a signature algorithm gets from its digest and key algorithm:
	 * "&lt;digest OID&gt;with&lt;key OID&gt;" (the form certificate parsing builds) and
	 * "&lt;digest name&gt;with&lt;key OID&gt;".
	 */
	protected void putAlgAliasWith(String type, String digestName, ObjectIdentifier digestOid, ObjectIdentifier keyOid,
			String standardName) {
		put("Alg.Alias." + type + "." + digestOid + "with" + keyOid, standardName);
		put("Alg.Alias." + type + "." + digestName + "with" + keyOid, standardName);
	}

	public Pkcs11VirtualToken getVirtualToken() {
		return virtualToken;
	}

	protected void setVirtualToken(Pkcs11VirtualToken virtualToken) {
		this.virtualToken = virtualToken;
	}

	public Pkcs11VirtualToken getSoftVirtualToken() {
		return softVirtualToken;
	}

	protected void setSoftVirtualToken(Pkcs11VirtualToken softVirtualToken) {
		this.softVirtualToken = softVirtualToken;
	}

	public boolean isUsingSoftToken() {
		return usingSoftToken;
	}

	/**
	 * The token a service binds to when no slot is chosen: the soft token of a provider that uses it
	 * and has no other token, else the provider's virtual token.
	 */
	public Pkcs11VirtualToken getDefaultVirtualToken() {
		return usingSoftToken && virtualToken == null ? softVirtualToken : virtualToken;
	}

	public TemplateFactory getTemplateFactory() {
		return templateFactory;
	}

	protected void setTemplateFactory(TemplateFactory templateFactory) {
		this.templateFactory = templateFactory;
	}

	public String getConfigFile() {
		return configFile;
	}

	/**
	 * The module connection of a provider that has no virtual token yet.
	 */
	public PKCS11 getPKCS11() {
		return pkcs11;
	}

	protected void setPKCS11(PKCS11 pkcs11) {
		this.pkcs11 = pkcs11;
	}

	/**
	 * Connects and initialises a module without binding a slot.
	 */
	protected PKCS11 preparePKCS11(String library, Object initArg) throws IOException, PKCS11Exception {
		return Pkcs11Factory.getInstance().registerLibrary(library, initArg);
	}

	protected Pkcs11VirtualToken createToken(String library, long slotId, Object initArg) throws IOException,
			PKCS11Exception {
		return Pkcs11Factory.getInstance().registerVirtualToken(library, slotId, initArg, false);
	}

	/**
	 * A virtual token that caches its token information, for tokens whose information does not
	 * change (memory tokens).
	 */
	public static Pkcs11VirtualToken createCachingToken(String library, long slotId, Object initArg)
			throws IOException, PKCS11Exception {
		return Pkcs11Factory.getInstance().registerVirtualToken(library, slotId, initArg, true);
	}
}

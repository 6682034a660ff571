/*
 * Registers a security provider backed by a PKCS#11 module for a Bign token. Load resolves the
 * native library and either prepares the bare module or, when a config file is given, builds a
 * virtual token for the configured slot; install then maps algorithm names to the nested SPI
 * classes. The first constructed instance is kept in a static field that every nested SPI returns
 * from getProvider and that the enumerator, the key store lookup and AvBignKeyStore all use, so
 * such an instance must exist and stay open while they run. The enumerator lists tokens in present
 * slots, and each token opens an AvBign key store fed with a one-line SlotId config.
 */
package by.peltelin.crypto.pkcs11.provider.avbign;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.pkcs11.provider.PeltelinProvider;
import by.peltelin.crypto.pkcs11.provider.Enumerator;
import by.peltelin.crypto.pkcs11.provider.EnumeratorSpi;
import by.peltelin.crypto.pkcs11.provider.Pkcs11VirtualToken;
import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.pkcs11.provider.bign.BignProvider;
import by.peltelin.crypto.util.NativeLibraryLoader;

import iaik.pkcs.pkcs11.wrapper.CK_TOKEN_INFO;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.cert.CertificateException;
import java.util.HashSet;
import java.util.Set;

/**
 * This class provides the AvBign support in PKCS11 provider.
 *
 */
public class AvBignProvider extends BignProvider {

	private static final long serialVersionUID = 2450277400647621152L;

	/**
	 * Provider name prefix. The config-file constructor appends the file path, giving a distinct
	 * name per file.
	 */
	public static final String NAME = "AvBign-";
	
	static final String INFO = "PELTELIN Security Provider with AvBign support";
	
	/**
	 * The first constructed provider. Every nested SPI class returns it from getProvider, and the
	 * enumerator and key store also use it. Closing it clears it, after which the next constructed
	 * provider takes its place.
	 */
	private static AvBignProvider firstInstance;

	/**
	 * Filled by readConfig only on the config-file path; its slot id and init parameter are used
	 * to build the virtual token.
	 */
	private AvBignKeyStoreConfig config;

	/**
	 * Creates provider object with standard settings.
	 * 
	 */
	public AvBignProvider() {
		// The default constructor passes no config file, so load takes the path that only prepares
		// the PKCS#11 module.
		super(NAME, 1.2d, INFO, null, true, true);

		// Claims the shared field under the class lock only if no earlier instance holds it. Later
		// instances still work but are not the provider the SPIs return.
		synchronized (AvBignProvider.class) {
			if (AvBignProvider.firstInstance == null) {
				AvBignProvider.firstInstance = this;
			}
		}

		setTemplateFactory(new AvBignTemplateFactory());
	}

	/**
	 * Creates provider object with settings from specified config file.
	 * 
	 */
	public AvBignProvider(String configFile) throws ProviderException {
		super(NAME + configFile, 1.2d, INFO, configFile, false, true);

		synchronized (AvBignProvider.class) {
			if (AvBignProvider.firstInstance == null) {
				AvBignProvider.firstInstance = this;
			}
		}

		setTemplateFactory(new AvBignTemplateFactory());
	}

	public static AvBignProvider getFirstInstance() {
		return firstInstance;
	}

	/**
	 * Reads through the first instance, not this one, and needs that instance's virtual token to
	 * be set already.
	 */
	static long getVirtualSlotId() {
		return firstInstance.getVirtualToken().getVirtualSlotId();
	}

	/**
	 * Package-level access lets AvBignKeyStore hand its token to the first provider.
	 */
	void resetVirtualToken(Pkcs11VirtualToken virtualToken) {
		setVirtualToken(virtualToken);
	}

	/**
	 * Any failure, whether a missing file or a bad SlotId, becomes a ProviderException carrying
	 * the cause; an error while closing the file is ignored.
	 */
	private void readConfig(String configFile) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(configFile);
			this.config = new AvBignKeyStoreConfig();
			this.config.load(fis);
		} catch (Exception e) {
			ProviderException pe = new ProviderException();
			pe.initCause(e);
			throw pe;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Both branches load the same avcryptokibign library through the avbign loader named by the
	 * generated name. Without a config file only a PKCS11 module is prepared and no virtual token
	 * is created. With one, the file is read first because its slot id and NUL-terminated text are
	 * needed to create the token.
	 */
	@Override
	protected void load(NativeLibraryLoader libraryLoader) throws IOException, PKCS11Exception {
		super.load(libraryLoader);

		by.peltelin.crypto.pkcs11.provider.lib.avbign.NativeLibraryLoader nll = by.peltelin.crypto.pkcs11.provider.lib.avbign.NativeLibraryLoader.getInstance(libraryLoader.getGeneratedName());

		if (getConfigFile() == null) {
			// get library path
			String pkcs11Lib = nll.loadLibrary("avcryptokibign");
			// set PKCS#11
			setPKCS11(preparePKCS11(pkcs11Lib, null));
		} else {
			// read and load config
			readConfig(getConfigFile());
			// get library path
			String pkcs11Lib = nll.loadLibrary("avcryptokibign");
			// set virtual token
			setVirtualToken(createToken(pkcs11Lib, config.getSlotId(), config.toInitParameter()));
		}
	}

	/**
	 * Adds AvBign services after the inherited ones. The three wrap ciphers can also be reached by
	 * their object identifiers through aliases, and the BdhEphemer alias points to the Bdh key
	 * factory.
	 */
	@Override
	protected void install() {
		super.install();

		put("KeyStore." + "AvBign", "by.peltelin.crypto.pkcs11.provider.avbign.AvBignKeyStore");

		put("Enumerator." + "AvBign", AvBignProvider.class.getName() + "$AvBignEnumerator");
		put("SecureRandom." + "BelPrd", AvBignProvider.class.getName() + "$SecureRandomBelPrd");
		put("KeyGenerator." + "GOST_28147_89", AvBignProvider.class.getName() + "$KeyGeneratorGOST_28147_89");
		put("KeyGenerator." + "BelT", AvBignProvider.class.getName() + "$KeyGeneratorBelT");

		put("KeyFactory.Bdh", AvBignProvider.class.getName() + "$KeyFactoryBDH");
		put("Alg.Alias.KeyFactory." + "BdhEphemer", "BDH");

		put("SecretKeyFactory." + "GOST_28147_89", AvBignProvider.class.getName() + "$SecretKeyFactoryGOST_28147_89");
		put("SecretKeyFactory." + "BelT", AvBignProvider.class.getName() + "$SecretKeyFactoryBelT");
		put("SecretKeyFactory." + "Generic", AvBignProvider.class.getName() + "$SecretKeyFactoryGeneric");

		put("KeyAgreement." + "Bdh/NoAuth", AvBignProvider.class.getName() + "$KeyAgreementBDHNoAuth");
		put("KeyAgreement." + "BDH/ONEWAY", AvBignProvider.class.getName() + "$KeyAgreementBDHOneWay");

		put("Cipher." + "AvBDHWrap", AvBignProvider.class.getName() + "$CipherAvBDHWrap");
		putAlgAlias("Cipher", AvPKIExtensions.AvCspOidBdhOneWayG28147ECB, "AvBDHWrap");
		put("Cipher." + "BDHWrap", AvBignProvider.class.getName() + "$CipherBDHWrap");
		putAlgAlias("Cipher", AvPKIExtensions.BelOidBdhKeyTrans, "BDHWrap");
		put("Cipher." + "BignWrap", AvBignProvider.class.getName() + "$CipherBignWrap");
		putAlgAlias("Cipher", AvPKIExtensions.BelOidBignKeytrans, "BignWrap");
	}

	/**
	 * Releases the shared field only when this instance holds it, so closing a later instance
	 * leaves the first one in place. Once the field is cleared, the next constructed provider
	 * fills it.
	 */
	@Override
	public void close() {
		super.close();

		synchronized (AvBignProvider.class) {
			if (AvBignProvider.firstInstance == this) {
				AvBignProvider.firstInstance = null;
			}
		}
	}

	/**
	 * Each nested SPI subclass only overrides getProvider, so it reports the first instance as its
	 * provider.
	 */
	public static class SecureRandomBelPrd extends by.peltelin.crypto.pkcs11.provider.SecureRandomBelPrd {

		private static final long serialVersionUID = -3234383729178144004L;

		public PeltelinProvider getProvider() {
			return firstInstance;
		}
	}

	public static class KeyGeneratorGOST_28147_89 extends by.peltelin.crypto.pkcs11.provider.bign.KeyGeneratorGOST_28147_89 {

		public PeltelinProvider getProvider() {
			return firstInstance;
		}
	}

	public static class KeyGeneratorBelT extends by.peltelin.crypto.pkcs11.provider.bign.KeyGeneratorBelT {

		public PeltelinProvider getProvider() {
			return firstInstance;
		}
	}

	public static class KeyFactoryBDH extends by.peltelin.crypto.pkcs11.provider.bign.KeyFactoryBDH {

		public PeltelinProvider getProvider() {
			return firstInstance;
		}
	}

	public static class SecretKeyFactoryGeneric extends by.peltelin.crypto.pkcs11.provider.bign.SecretKeyFactoryGeneric {

		public PeltelinProvider getProvider() {
			return firstInstance;
		}
	}

	public static class SecretKeyFactoryGOST_28147_89 extends by.peltelin.crypto.pkcs11.provider.bign.SecretKeyFactoryGOST_28147_89 {

		public PeltelinProvider getProvider() {
			return firstInstance;
		}
	}

	public static class SecretKeyFactoryBelT extends by.peltelin.crypto.pkcs11.provider.bign.SecretKeyFactoryBelT {

		public PeltelinProvider getProvider() {
			return firstInstance;
		}
	}

	public static class KeyAgreementBDHNoAuth extends by.peltelin.crypto.pkcs11.provider.bign.KeyAgreementBDHNoAuth {

		public PeltelinProvider getProvider() {
			return firstInstance;
		}
	}

	public static class KeyAgreementBDHOneWay extends by.peltelin.crypto.pkcs11.provider.bign.KeyAgreementBDHOneWay {

		public PeltelinProvider getProvider() {
			return firstInstance;
		}
	}

	/**
	 * One enumerated token. It keeps the physical slot id and the trimmed serial number, and
	 * creates its key store from the first provider once, on first use.
	 */
	private static class TokenImpl extends Enumerator.Token {
		private String serialNumber;
		private long slotId;
		private KeyStore keyStore;

		public TokenImpl(long slotId, String serialNumber) {
			this.slotId = slotId;
			this.serialNumber = serialNumber;
		}

		public boolean isStorePasswordRequired() {
			return true;
		}
		
		public boolean isKeyPasswordRequired() {
			return false;
		}

		public String getSerialNumber() {
			return this.serialNumber;
		}

		public KeyStore getKeyStore() throws KeyStoreException {
			if (this.keyStore == null) {
				this.keyStore = KeyStore.getInstance("AvBign", firstInstance);
			}
			return keyStore;
		}

		/**
		 * Builds the same properties text that AvBignKeyStoreConfig parses: slot 5 gives
		 * "SlotId=5\n", so loading the store registers a virtual token for this slot.
		 */
		public void initKeyStore(char[] password) throws NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException {
			String config = "SlotId=" + slotId + "\n";
			getKeyStore().load(new ByteArrayInputStream(config.getBytes()), password);
		}
	}

	public static class AvBignEnumerator extends EnumeratorSpi {

		/**
		 * Uses the virtual token's module when the first provider has one and its bare module
		 * otherwise. C_GetSlotList(true) asks only for slots that have a token present.
		 */
		protected Set<Enumerator.Token> engineEnumerate() throws IOException {
			Set<Enumerator.Token> result = new HashSet<Enumerator.Token>();

			long[] slots;
			try {
				PKCS11 pkcs11;

				if (firstInstance.getVirtualToken() != null) {
					pkcs11 = firstInstance.getVirtualToken().getPkcs11();
				} else {
					pkcs11 = firstInstance.getPKCS11();
				}

				slots = pkcs11.C_GetSlotList(true);

				for (long i : slots) {
					try {
						CK_TOKEN_INFO info = pkcs11.C_GetTokenInfo(i);
						// PKCS#11 pads the serial number with blanks, so it is trimmed.
						result.add(new TokenImpl(i, new String(info.serialNumber).trim()));
					} catch (PKCS11Exception e) {
						// 0xE1 = CKR_TOKEN_NOT_RECOGNIZED: skip such slots
						if (e.getErrorCode() != 225L) {
							// Any other token error reaches the outer handler and aborts the whole
							// listing as a ProviderException.
							throw e;
						}
						if (Util.isDebug()) {
							e.printStackTrace();
						}
					}
				}
			} catch (PKCS11Exception e) {
				throw new ProviderException("could not enumerate slots", e);
			}

			return result;
		}
	}

	public static class CipherAvBDHWrap extends by.peltelin.crypto.pkcs11.provider.bign.CipherAvBDHWrap {
		public PeltelinProvider getProvider() {
			return firstInstance;
		}
	}

	public static class CipherBDHWrap extends by.peltelin.crypto.pkcs11.provider.bign.CipherBDHWrap {
		public PeltelinProvider getProvider() {
			return firstInstance;
		}
	}

	public static class CipherBignWrap extends by.peltelin.crypto.pkcs11.provider.bign.CipherBignWrap {
		public PeltelinProvider getProvider() {
			return firstInstance;
		}
	}
}

/*
 * Exposes a PKCS#11 token slot as a Java key store. Load parses a properties stream for the slot
 * id, loads the native PKCS#11 library, registers a virtual token for that slot and installs it as
 * this store's driver, then hands off to the base class. The first provider instance also adopts
 * that token if it has none yet. createPrivateKey maps each token key type to a key class bound to
 * the virtual slot, and store writes the loaded configuration text back out.
 */
package by.peltelin.crypto.pkcs11.provider.avbign;

import by.peltelin.crypto.pkcs11.provider.Pkcs11Common;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Factory;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.Pkcs11VirtualToken;
import by.peltelin.crypto.pkcs11.provider.TokenKeyStore;
import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.pkcs11.provider.bign.BignExtensions;
import by.peltelin.crypto.pkcs11.provider.bign.BignPublicKeyFactory;
import by.peltelin.crypto.pkcs11.provider.bign.PrivateKeyAvBds;
import by.peltelin.crypto.pkcs11.provider.bign.PrivateKeyAvBdsHash;
import by.peltelin.crypto.pkcs11.provider.bign.PrivateKeyAvCompoundBds;
import by.peltelin.crypto.pkcs11.provider.bign.PrivateKeyAvCompoundBdsHash;
import by.peltelin.crypto.pkcs11.provider.bign.PrivateKeyBdh;
import by.peltelin.crypto.pkcs11.provider.bign.PrivateKeyBign;
import by.peltelin.crypto.util.NativeLibraryLoader;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;

import sun.security.util.Debug;

/**
 * This class provides the AvBign key store support in PKCS11 provider.
 *
 */
public class AvBignKeyStore extends TokenKeyStore implements BignExtensions {
	private static final char[] SECURITY_OFFICER_PASSWORD = "1234567890".toCharArray();

	private static final char[] DEFAULT_USER_PASSWORD = "12345678".toCharArray();

	private static final Debug debug = Debug.getInstance("avbign");

	/**
	 * Fixed policy for the base class: a store password and an input stream are required on load,
	 * no output stream or per-key password is needed, key entries need a certificate chain, and
	 * the officer and default user passwords come from the constants above.
	 */
	private static final TokenKeyStorePolicy policy = new TokenKeyStorePolicy() {

		public boolean isStorePasswordRequired() {
			return true;
		}

		public boolean isOutputStreamRequired() {
			return false;
		}

		public boolean isKeyPasswordRequired() {
			return false;
		}

		public boolean isInputStreamRequired() {
			return true;
		}

		public boolean isChainRequiredForKeyEntry() {
			return true;
		}

		public char[] getSecurityOfficerPassword() {
			return SECURITY_OFFICER_PASSWORD;
		}

		public char[] getDefaultUserPassword() {
			return DEFAULT_USER_PASSWORD;
		}
	};

	/**
	 * Set by load and null until then, in which case store writes nothing.
	 */
	private AvBignKeyStoreConfig config;

	public AvBignKeyStore() {
		super(debug, policy);
	}

	/**
	 * The configuration is parsed and the virtual token registered and installed by initialize
	 * before the base class load runs with the same stream and password.
	 */
	@Override
	protected void load(InputStream stream, char[] password) throws CertificateException, PKCS11Exception, IOException {
		this.config = new AvBignKeyStoreConfig();
		config.load(stream);
		initialize(config);
		super.load(stream, password);
	}

	/**
	 * Chooses the key class from the PKCS#11 key type, tying each key to the virtual slot id and
	 * the object's key id. Types 0 and 1 give null, and a BDH key gives null unless it is a token
	 * object. Any unlisted type is logged and then throws KeyStoreException.
	 */
	protected PrivateKey createPrivateKey(long objectHandle, byte[] keyId, int keyType) throws PKCS11Exception, KeyStoreException {
		PrivateKey privateKey;
		switch (keyType) {
		case CKK_BIGN:
			privateKey = new PrivateKeyBign(getVirtualSlotId(), keyId);
			break;
		case CKK_BDS:
			privateKey = new PrivateKeyAvBds(getVirtualSlotId(), keyId);
			break;
		case CKK_BDS_WITH_HASH:
			privateKey = new PrivateKeyAvBdsHash(getVirtualSlotId(), keyId);
			break;
		case CKK_COMPOUND_BDS:
			privateKey = new PrivateKeyAvCompoundBds(getVirtualSlotId(), keyId);
			break;
		case CKK_COMPOUND_BDS_WITH_HASH:
			privateKey = new PrivateKeyAvCompoundBdsHash(getVirtualSlotId(), keyId);
			break;
		case 0:
			privateKey = null;
			break;
		case 1:
			privateKey = null;
			break;
		case CKK_BDH:
			// only token objects of this type are exposed as BDH keys (attribute 1 = CKA_TOKEN)
			boolean isToken = Pkcs11Tool.getAttributeValueBoolean(getCryptoki(), getSession(), objectHandle, CKA_TOKEN);
			if (isToken) {
				privateKey = new PrivateKeyBdh(getVirtualSlotId(), keyId);
			} else {
				privateKey = null;
			}
			break;
		default:
			if (debug != null) Util.log(debug, "unknown key type!");
			throw new KeyStoreException("Unknown key type.");
		}

		return privateKey;
	}

	/**
	 * Writes the raw configuration bytes captured by load and ignores the password; nothing is
	 * written when the stream is null or load has not run.
	 */
	protected void store(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException, PKCS11Exception {
		if (stream != null && config != null && config.getConfigBytes() != null) {
			stream.write(config.getConfigBytes());
		}
	}

	/**
	 * Builds the native driver for the configured slot. The library path comes from the avbign
	 * loader named after the shared loader's generated name, the factory registers a virtual token
	 * for that path and slot, and public keys are built by a factory bound to that token's virtual
	 * slot id.
	 */
	private void initialize(AvBignKeyStoreConfig config) 
	throws PKCS11Exception, IOException {

		// init virtual slot
		long slotId = config.getSlotId();
		if (debug != null) Util.log(debug, "requested slotId: " + slotId);

		// get library path
		NativeLibraryLoader loader = NativeLibraryLoader.getInstance("avjceprov");
		by.peltelin.crypto.pkcs11.provider.lib.avbign.NativeLibraryLoader nll = by.peltelin.crypto.pkcs11.provider.lib.avbign.NativeLibraryLoader.getInstance(loader.getGeneratedName());
		String libPath = nll.loadLibrary("avcryptokibign");

		// init virtual token
		Pkcs11VirtualToken virtualToken = Pkcs11Factory.getInstance().registerVirtualToken(libPath, slotId);
		virtualToken.setPublicKeyFactory(new BignPublicKeyFactory(virtualToken.getVirtualSlotId()));

		// install driver for this virtual slot in PKCS#11 provider
		setPkcs11Common(new Pkcs11Common(virtualToken));

		// set token of the provider
		synchronized (AvBignProvider.class) {
			// The check runs under the same class lock the provider uses for its first instance,
			// so a token already set on the first provider is never replaced.
			if (AvBignProvider.getFirstInstance().getVirtualToken() == null) {
				AvBignProvider.getFirstInstance().resetVirtualToken(virtualToken);
			}
		}
	}
}

/*
 * Maps each device kind to a key-store implementation class, builds at most one instance per kind
 * on first request, and keeps it in a static cache. Each subclass constructor runs through this
 * one, which calls the subclass's load(). A configuration error or a missing class during load()
 * does not fail construction; the instance is kept but marked unsupported, with the cause stored.
 * getSupportedImplNames uses that flag to report which kinds work, and checkSupport later raises
 * the stored cause as an UnrecoverableKeyException when a key of an unsupported kind is used.
 */
package by.peltelin.crypto.pkcs11.provider.universal;

import by.peltelin.crypto.pkcs11.provider.Util;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class AbstractTokenKeyStore {
	
	/**
	 * Each kind has a numeric id, a display name and an implementation class; UNKNOWN and AVKEY
	 * have no class, so getInstance rejects them.
	 */
	enum ProvType {
		
		UNKNOWN(-1, "Unknown", null),
		BASE(0, "AvToken", AvTokenKeyStoreImpl.class), 
		BIGN(1, "AvBign", AvBignKeyStoreImpl.class), 
		HSM(2, "AvHSM", AvHSMKeyStoreImpl.class), 
		AVKEY(3, "PeltelinKey", null);
		
		private final int id;
		private final String name;
		private final Class<? extends AbstractTokenKeyStore> implClass;
		
		ProvType(int id, String name, Class<? extends AbstractTokenKeyStore> implClass) {
			this.id = id;
			this.name = name;
			this.implClass = implClass;
		}

		public final int getId() {
			return id;
		}
		
		public final String getName() {
			return name;
		}
		
		public final Class<? extends AbstractTokenKeyStore> getImplClass() {
			return implClass;
		}
		
		public final boolean isKnown() {
			return this != UNKNOWN;
		}
		
		/**
		 * Linear scan that never returns null: an id with no match, e.g. 7, yields UNKNOWN.
		 */
		public static ProvType valueOf(int id) {
			for (ProvType pt : values()) {
				if (pt.id == id) {
					return pt;
				}
			}
			return UNKNOWN;
		}
		
		/**
		 * Case-sensitive match on the display name; a null or unmatched name yields UNKNOWN
		 * because equals(null) is false for every constant.
		 */
		public static ProvType valueOfName(String name) {
			for (ProvType pt : values()) {
				if (pt.name.equals(name)) {
					return pt;
				}
			}
			return UNKNOWN;
		}
	}
	
	/**
	 * One cached instance per kind, shared by all callers; reads and writes happen only inside the
	 * synchronized getInstance.
	 */
	private static final Map<ProvType, AbstractTokenKeyStore> impls = new HashMap<ProvType, AbstractTokenKeyStore>();
	
	private boolean supported;
	private Throwable cause;
	private ProvType provType;

	/**
	 * provType is set only when the runtime class is listed exactly in ProvType, otherwise it
	 * stays null. load() runs here, before the subclass constructor body and its field
	 * initializers; PKCS11Exception and IOException from it still propagate.
	 */
	public AbstractTokenKeyStore() throws PKCS11Exception, IOException {
		for (ProvType provType : ProvType.values()) {
			if (provType.getImplClass() == getClass()) {
				this.provType = provType;
				break;
			}
		}
		try {
			load();
            supported = true;
        } catch (ProviderConfigurationException e) {
        	markNotSupported(e);
        } catch (NoClassDefFoundError e) {
        	markNotSupported(e);
        }
	}
	
	private void markNotSupported(Throwable t) {
		supported = false;
		cause = t;
        if (Util.isDebugUniversal()) {
        	Util.logUni("This device type is not supported, error:");
        	t.printStackTrace();
        }
	}

	/**
	 * Creates the instance lazily under the class lock. A constructor that throws leaves nothing
	 * cached, so a later call tries again; the error reaches the caller wrapped in an unchecked
	 * ProviderException.
	 */
	public static synchronized AbstractTokenKeyStore getInstance(ProvType provType) throws PKCS11Exception, IOException {
		if (!impls.containsKey(provType)) {
			Class<? extends AbstractTokenKeyStore> implClass = provType.getImplClass();
			if (provType.isKnown() && implClass != null) {
				try {
					AbstractTokenKeyStore impl = implClass.newInstance();
					impls.put(provType, impl);
				} catch (Exception e) {
					throw new ProviderException("could not create token key store instance", e);
				}
			} else {
				throw new ProviderException("unsupported keystore impl for internal prov type: " + provType);
			}
		}
		return impls.get(provType);
	}
	
	/**
	 * Calling this constructs every kind that has a class (BASE, BIGN, HSM), so each one's native
	 * load runs once. A name such as "AvHSM" appears only if its load() succeeded.
	 */
	public static String[] getSupportedImplNames() throws PKCS11Exception, IOException {
		List<String> result = new ArrayList<String>();
		for (ProvType provType : ProvType.values()) {
			if (provType.isKnown() && provType.getImplClass() != null) {
				AbstractTokenKeyStore instance = getInstance(provType);
				if (instance.isSupported()) {
					result.add(provType.getName());
				}
			}
		}
		return result.toArray(new String[result.size()]);
	}

	public boolean isSupported() {
		return supported;
	}
	
	public abstract void load() throws IOException, PKCS11Exception, NoClassDefFoundError, ProviderConfigurationException;
	
	public abstract KeyEntry createEntryFromIndex(PersonalStoreIndex.StoreEntry entry, CertificateFactory cf) 
			throws IOException, CertificateException, PersonalStoreIndexParsingException;
	
	public abstract PrivateKey getKey(KeyEntry entry, char[] password) throws UnrecoverableKeyException;
	
	public abstract PublicKey getPublicKey(KeyEntry entry, char[] password) throws UnrecoverableKeyException;
	
	public abstract Collection<String> listDeviceSerials();
	
	public abstract Enumeration<String> enumerateAliases(String deviceSerial) throws IOException;

	public abstract X509Certificate getCertificate(KeyEntry entry, CertificateFactory cf) throws CertificateException, IOException;
	
	public abstract void setCertificate(KeyEntry entry, X509Certificate cert, char[] password) throws IOException, CertificateEncodingException;

	/**
	 * Parses the certificate file named by the index entry; the stream is closed even if parsing
	 * fails. A provider type name that matches no kind is recorded as UNKNOWN.
	 */
	protected KeyEntry loadEntryFromFile(PersonalStoreIndex.StoreEntry entry, CertificateFactory cf)
			throws FileNotFoundException, CertificateException, IOException {
		KeyEntry result;
		FileInputStream fis = new FileInputStream(entry.getCertFile());
		try {
			X509Certificate cert = (X509Certificate) cf.generateCertificate(fis);
			result = new KeyEntry(
					cert,
					entry.getLabel(),
					ProvType.valueOfName(entry.getProviderType()), 
					entry.getDeviceSerial());
		} finally {
			fis.close();
		}
		return result;
	}

	public ProvType getProvType() {
		return provType;
	}

	/**
	 * Throws only when construction marked this kind unsupported; the stored load failure becomes
	 * the exception's cause.
	 */
	public void checkSupport() throws UnrecoverableKeyException {
		if (!supported) {
			UnrecoverableKeyException uke = new UnrecoverableKeyException(
					"Device type associated with selected certificate is not installed or not configured properly");
			uke.initCause(cause);
			throw uke;
		}
	}

}

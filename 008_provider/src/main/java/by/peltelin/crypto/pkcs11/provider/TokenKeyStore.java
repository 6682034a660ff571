/*
 * Serves the objects of one token as a JCA key store. Aliases are matched by CKA_LABEL through
 * finds on the token, and a map keeps the entries this instance has already resolved or set. Every
 * token step goes through one Pkcs11Common and releases it in a finally. Storing a private key
 * takes these steps: find the key by its template, destroy other objects with the label, copy the
 * key under the label, store its chain, then inform the device handler. load logs in and empties
 * the map.
 */
package by.peltelin.crypto.pkcs11.provider;

import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sun.security.util.Debug;
import sun.security.x509.X500Name;

/**
 * Key store over the objects of one token. The alias of an entry is the CKA_LABEL of its token
 * objects: a key entry is a private key with its certificates (the chain, stored under the same
 * label and ordered by issuer), a certificate entry is a certificate without a key. Secret key
 * entries are kept for the loaded key store only. Subclasses bind the token (by virtual slot or
 * Pkcs11Common), turn token keys into key objects (createPrivateKey) and may keep the entries on
 * a device of their own as well (DeviceHandler).
 */
public abstract class TokenKeyStore extends KeyStoreSpi implements PKCS11Constants {

	/**
	 * What a key store requires from its callers, and the passwords of its token.
	 */
	public static abstract class TokenKeyStorePolicy {

		/**
		 * Checked by engineLoad (store password and input stream), engineStore (output stream),
		 * loadPrivateKey (key password) and engineSetKeyEntry (chain).
		 */
		public abstract boolean isStorePasswordRequired();

		public abstract boolean isOutputStreamRequired();

		public abstract boolean isKeyPasswordRequired();

		public abstract boolean isInputStreamRequired();

		public abstract boolean isChainRequiredForKeyEntry();

		public abstract char[] getSecurityOfficerPassword();

		/**
		 * Used when the key store is loaded without password.
		 */
		public abstract char[] getDefaultUserPassword();
	}

	/**
	 * A device that keeps the key entries besides the token (AvToken containers).
	 */
	public interface DeviceHandler {

		/**
		 * Called after the key has been copied under the alias and its map entry made. exists and
		 * remove run before the copy, so an older device entry of the alias is dropped first.
		 */
		public void addPrivateKey(TokenKeyStoreEntryAlias alias, PrivateKeyHandleWrapper pkhw, char[] password)
				throws KeyStoreException;

		public boolean exists(TokenKeyStoreEntryAlias alias) throws KeyStoreException;

		public void remove(TokenKeyStoreEntryAlias alias) throws KeyStoreException;

		/**
		 * Called after addPrivateKey, and only when a non-empty chain was given.
		 */
		public void updateChain(TokenKeyStoreEntryAlias alias, Certificate[] chain, char[] password)
				throws KeyStoreException;
	}

	/**
	 * Null turns off the log output of this class.
	 */
	private final Debug debug;

	private final TokenKeyStorePolicy policy;

	/**
	 * Used until a subclass calls setPkcs11Common. Each token step below uses it and calls release
	 * when done.
	 */
	private Pkcs11Common pkcs11Common = new Pkcs11Common(true);

	private DeviceHandler deviceHandler;

	/**
	 * Entries by label. Secret key entries exist only here. Key and certificate entries are also
	 * found on the token by their label. load clears the map.
	 */
	private final Map<String, TokenKeyStoreEntry> entries = new HashMap<String, TokenKeyStoreEntry>();

	/**
	 * Set by load. getCreationDate gives this time for every known alias.
	 */
	private Date loadDate;

	protected TokenKeyStore(Debug debug, TokenKeyStorePolicy policy) {
		this.debug = debug;
		this.policy = policy;
	}

	// ******************************************************************************************
	// token access for subclasses
	// ******************************************************************************************

	protected PKCS11 getCryptoki() {
		return pkcs11Common.getCryptoki();
	}

	protected Pkcs11Session getSession() {
		return pkcs11Common.getSession();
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

	/**
	 * The virtual slot set earlier belongs to the old object, so the slot must be set again on the
	 * new one.
	 */
	protected void setPkcs11Common(Pkcs11Common pkcs11Common) {
		this.pkcs11Common = pkcs11Common;
	}

	protected void setDeviceHandler(DeviceHandler deviceHandler) {
		this.deviceHandler = deviceHandler;
	}

	private void log(String message) {
		if (debug != null) {
			Util.log(debug, message);
		}
	}

	// ******************************************************************************************
	// methods subclasses provide or override
	// ******************************************************************************************

	/**
	 * The key object for a private key on the token, or null for keys the store does not show.
	 */
	protected abstract PrivateKey createPrivateKey(long objectHandle, byte[] keyId, int keyType)
			throws PKCS11Exception, KeyStoreException;

	/**
	 * Logs in to the token with the password, or with the policy's default user password when
	 * there is none.
	 */
	protected void load(InputStream stream, char[] password) throws CertificateException, PKCS11Exception, IOException {
		// A null password falls back to the policy's default user password. The session is
		// released even when login throws.
		char[] pin = password != null ? password : policy.getDefaultUserPassword();
		try {
			pkcs11Common.getVirtualToken().login(pin);
		} finally {
			release();
		}
		// Runs only after a successful login, so a failed load keeps the entries resolved before
		// it.
		entries.clear();
		loadDate = new Date();
		log("token key store loaded, virtual slot id: " + getVirtualSlotId());
	}

	/**
	 * Writes nothing: the entries live on the token.
	 */
	protected void store(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException,
			CertificateException, PKCS11Exception {
	}

	/**
	 * Copies a private key to a token object labelled with the alias; the old object is
	 * destroyed when deleteOld is set.
	 */
	protected PrivateKeyHandleWrapper copyPrivateKey(PKCS11 pkcs11, Pkcs11Session session, PrivateKeyHandleWrapper pkhw,
			TokenKeyStoreEntryAlias entryAlias, boolean deleteOld) throws PKCS11Exception {
		// C_CopyObject takes the other attributes from the source object. This template only
		// forces a persistent, private object with the alias as its label.
		TemplateBuilder tb = new TemplateBuilder();
		tb.append(CKA_TOKEN, true);
		tb.append(CKA_PRIVATE, true);
		tb.append(CKA_LABEL, entryAlias.getLabel());
		long newHandle = pkcs11.C_CopyObject(session.getSessionId(), pkhw.getHandle(), tb.toCkAttributeArray());
		// The source object is destroyed only after the copy succeeded. If C_CopyObject throws,
		// the old object stays.
		if (deleteOld) {
			Pkcs11Tool.destroyObject(pkcs11, session, pkhw.getHandle());
		}
		PrivateKeyAbstr privateKey = pkhw.getPrivateKey();
		// The caller's key object is changed in place to name this store's slot, where the copy
		// was made.
		privateKey.setVirtualSlotId(getVirtualSlotId());
		return new PrivateKeyHandleWrapper(newHandle, privateKey);
	}

	protected Enumeration<String> enumerateAliases() {
		List<String> aliases = new ArrayList<String>();
		listAliases(aliases);
		return Collections.enumeration(aliases);
	}

	/**
	 * Adds the labels of the token's private keys and certificates and the secret key entries.
	 */
	protected void listAliases(List aliases) {
		// Only persistent private keys and certificates give aliases. Objects with a missing or
		// empty label are skipped, and a label carried by several objects appears once.
		try {
			for (long objectClass : new long[] { CKO_PRIVATE_KEY, CKO_CERTIFICATE }) {
				TemplateBuilder tb = new TemplateBuilder().append(CKA_CLASS, objectClass).append(CKA_TOKEN, true);
				for (long handle : Pkcs11Tool.findObjects(getCryptoki(), getSession(), tb.toCkAttributeArray())) {
					String label = Pkcs11Tool.getAttributeValueString(getCryptoki(), getSession(), handle, CKA_LABEL);
					if (label != null && label.length() != 0 && !aliases.contains(label)) {
						aliases.add(label);
					}
				}
			}
		} catch (PKCS11Exception e) {
			Util.throwProviderException(e);
		} finally {
			release();
		}
		// Secret key entries live only in the map, so they are added from there.
		for (String label : entries.keySet()) {
			if (!aliases.contains(label)) {
				aliases.add(label);
			}
		}
	}

	/**
	 * Finds persistent objects of one class with exactly this label. Callers release the session
	 * in their own finally.
	 */
	private long[] findLabelled(long objectClass, String label) throws PKCS11Exception {
		TemplateBuilder tb = new TemplateBuilder().append(CKA_CLASS, objectClass).append(CKA_TOKEN, true)
				.append(CKA_LABEL, label);
		return Pkcs11Tool.findObjects(getCryptoki(), getSession(), tb.toCkAttributeArray());
	}

	protected boolean containsAlias(TokenKeyStoreEntryAlias alias) {
		return entries.containsKey(alias.getLabel()) || isKeyEntry(alias) || isCertificateEntry(alias);
	}

	/**
	 * Destroys the token objects labelled with the alias.
	 */
	protected boolean deleteEntry(TokenKeyStoreEntryAlias alias) throws KeyStoreException, PKCS11Exception {
		// 0 is the PKCS#11 invalid handle and is never a real object, so no object is kept and
		// every labelled object is destroyed.
		return destroyLabelled(alias.getLabel(), 0);
	}

	/**
	 * Forgets the entry and destroys its token objects except the one with handle keep.
	 */
	private boolean destroyLabelled(String label, long keep) throws PKCS11Exception {
		// Removing an entry from the map counts as found, so an entry held only in memory is still
		// reported as deleted.
		boolean found = entries.remove(label) != null;
		try {
			// Public and secret key objects are destroyed too, even though they do not give
			// aliases.
			for (long objectClass : new long[] { CKO_PRIVATE_KEY, CKO_PUBLIC_KEY, CKO_SECRET_KEY, CKO_CERTIFICATE }) {
				for (long handle : findLabelled(objectClass, label)) {
					if (handle != keep) {
						Pkcs11Tool.destroyObject(getCryptoki(), getSession(), handle);
						found = true;
					}
				}
			}
		} finally {
			release();
		}
		return found;
	}

	/**
	 * Parses each certificate with the label in the token's find order; orderChain sorts them
	 * afterwards. A CKA_VALUE that does not parse ends in a CertificateException.
	 */
	private List<X509Certificate> loadCertificates(String label) throws PKCS11Exception, CertificateException {
		List<X509Certificate> result = new ArrayList<X509Certificate>();
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		for (long handle : findLabelled(CKO_CERTIFICATE, label)) {
			byte[] value = Pkcs11Tool.getAttributeValueBLOB(getCryptoki(), getSession(), handle, CKA_VALUE);
			result.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(value)));
		}
		return result;
	}

	/**
	 * Orders certificates from the end entity up along the issuers.
	 */
	private static Certificate[] orderChain(List<X509Certificate> certificates) {
		// The start is a certificate that issued none of the others. Take A (user, issued by CA),
		// B (CA, issued by root) and C (root, self-signed): B issued A and C issued B, so A is
		// chosen. If every certificate issued another, the chain is empty.
		List<X509Certificate> rest = new ArrayList<X509Certificate>(certificates);
		X509Certificate current = null;
		for (X509Certificate candidate : rest) {
			boolean issuesAnother = false;
			for (X509Certificate other : rest) {
				if (other != candidate && other.getIssuerX500Principal().equals(candidate.getSubjectX500Principal())) {
					issuesAnother = true;
				}
			}
			if (!issuesAnother) {
				current = candidate;
				break;
			}
		}
		List<Certificate> chain = new ArrayList<Certificate>();
		// Each step removes the current certificate, then looks for one whose subject is the
		// current issuer. For A this picks B, then C. For C nothing is left, so a self-signed root
		// ends the loop. Certificates outside this path are left out.
		while (current != null) {
			chain.add(current);
			rest.remove(current);
			X509Certificate next = null;
			for (X509Certificate candidate : rest) {
				if (candidate.getSubjectX500Principal().equals(current.getIssuerX500Principal())) {
					next = candidate;
				}
			}
			current = next;
		}
		return chain.toArray(new Certificate[chain.size()]);
	}

	protected Certificate[] getCertificateChain(TokenKeyStoreEntryAlias alias) {
		// A chain kept with the entry by setCertificateChain is returned without reading the
		// token.
		TokenKeyStoreEntry entry = entries.get(alias.getLabel());
		if (entry instanceof TokenKeyStoreEntry.PrivateKeyEntry
				&& ((TokenKeyStoreEntry.PrivateKeyEntry) entry).getChain() != null) {
			return ((TokenKeyStoreEntry.PrivateKeyEntry) entry).getChain();
		}
		try {
			List<X509Certificate> certificates = loadCertificates(alias.getLabel());
			// Gives null when the label has no certificates, as KeyStore expects for an alias
			// without a chain.
			return certificates.isEmpty() ? null : orderChain(certificates);
		} catch (PKCS11Exception e) {
			Util.throwProviderException(e);
			return null;
		} catch (CertificateException e) {
			throw new java.security.ProviderException(e.getMessage(), e);
		} finally {
			release();
		}
	}

	protected X509Certificate getCertificate(TokenKeyStoreEntryAlias alias) {
		Certificate[] chain = getCertificateChain(alias);
		// The first element is the start certificate that orderChain chose.
		return chain == null ? null : (X509Certificate) chain[0];
	}

	protected String getCertificateAlias(Certificate cert) {
		// Reads the chain of every alias from the token in turn, so the cost grows with the store.
		// The first alias whose first certificate equals cert wins.
		Enumeration<String> aliases = enumerateAliases();
		while (aliases.hasMoreElements()) {
			String next = aliases.nextElement();
			if (cert.equals(getCertificate(new TokenKeyStoreEntryAlias(next)))) {
				return next;
			}
		}
		return null;
	}

	/**
	 * The time the key store was loaded: the token keeps no creation time of its objects.
	 */
	protected Date getCreationDate(TokenKeyStoreEntryAlias alias) {
		// Returns a clone, so callers cannot change loadDate. Gives null before load or for an
		// unknown alias.
		return containsAlias(alias) && loadDate != null ? (Date) loadDate.clone() : null;
	}

	protected boolean isKeyEntry(TokenKeyStoreEntryAlias alias) {
		// Map entries count as key entries, secret key entries included.
		if (entries.containsKey(alias.getLabel())) {
			return true;
		}
		try {
			return findLabelled(CKO_PRIVATE_KEY, alias.getLabel()).length != 0;
		} catch (PKCS11Exception e) {
			Util.throwProviderException(e);
			return false;
		} finally {
			release();
		}
	}

	protected boolean isCertificateEntry(TokenKeyStoreEntryAlias alias) {
		// An alias with a private key is never a certificate entry, even though its certificates
		// carry the same label.
		if (isKeyEntry(alias)) {
			return false;
		}
		try {
			return findLabelled(CKO_CERTIFICATE, alias.getLabel()).length != 0;
		} catch (PKCS11Exception e) {
			Util.throwProviderException(e);
			return false;
		} finally {
			release();
		}
	}

	/**
	 * The private key of the alias, or null when the token has none the store shows.
	 */
	protected Key getPrivateKey(TokenKeyStoreEntryAlias alias, char[] password) throws PKCS11Exception,
			KeyStoreException, IOException, UnrecoverableKeyException {
		// On first access, the first private key with the label becomes a key object and is cached
		// as a map entry. Later calls then skip the token search.
		TokenKeyStoreEntry entry = entries.get(alias.getLabel());
		if (entry == null) {
			try {
				long[] handles = findLabelled(CKO_PRIVATE_KEY, alias.getLabel());
				if (handles.length == 0) {
					return null;
				}
				byte[] id = Pkcs11Tool.getAttributeValueBLOB(getCryptoki(), getSession(), handles[0], CKA_ID);
				// The key type is read as a long and narrowed to int for createPrivateKey.
				long keyType = Pkcs11Tool.getAttributeValueLong(getCryptoki(), getSession(), handles[0], CKA_KEY_TYPE);
				PrivateKey key = createPrivateKey(handles[0], id, (int) keyType);
				// Covers both null and a key type this class cannot hold. In either case nothing
				// is cached.
				if (!(key instanceof PrivateKeyAbstr)) {
					return null;
				}
				entry = addPrivateKeyEntry(alias, new PrivateKeyHandleWrapper(handles[0], (PrivateKeyAbstr) key));
			} finally {
				release();
			}
		}
		// In this class, only setSecretKey puts secret key entries in the map.
		if (entry instanceof TokenKeyStoreEntry.SecretKeyEntry) {
			return loadSecretKey((TokenKeyStoreEntry.SecretKeyEntry) entry, password);
		}
		return loadPrivateKey((TokenKeyStoreEntry.PrivateKeyEntry) entry, password);
	}

	protected PrivateKey loadPrivateKey(TokenKeyStoreEntry.PrivateKeyEntry keyEntry, char[] password)
			throws PKCS11Exception, IOException, KeyStoreException, UnrecoverableKeyException {
		// Beyond this null check the password is not used. The key stays on the token.
		if (policy.isKeyPasswordRequired() && password == null) {
			throw new UnrecoverableKeyException("Key password required.");
		}
		return keyEntry.getPrivateKeyHandle().getPrivateKey();
	}

	protected SecretKeyAbstr loadSecretKey(TokenKeyStoreEntry.SecretKeyEntry keyEntry, char[] password)
			throws PKCS11Exception, IOException, KeyStoreException {
		return keyEntry.getSecretKey();
	}

	/**
	 * Stores the certificate on the token under the alias.
	 */
	protected void setCertificateEntry(TokenKeyStoreEntryAlias alias, X509Certificate cert)
			throws CertificateParsingException, PKCS11Exception, CertificateException {
		try {
			// Stored without a CKA_ID, so the certificate is not tied to any key.
			storeCertificate(alias.getLabel(), cert, null);
		} finally {
			release();
		}
	}

	private void storeCertificate(String label, X509Certificate cert, byte[] id) throws PKCS11Exception,
			CertificateException {
		TemplateBuilder tb = new TemplateBuilder();
		tb.append(CKA_CLASS, CKO_CERTIFICATE);
		tb.append(CKA_CERTIFICATE_TYPE, CKC_X_509);
		tb.append(CKA_TOKEN, true);
		// With CKA_PRIVATE false, the certificate can be read without login.
		tb.append(CKA_PRIVATE, false);
		tb.append(CKA_LABEL, label);
		tb.append(CKA_SUBJECT, cert.getSubjectX500Principal().getEncoded());
		tb.append(CKA_ISSUER, cert.getIssuerX500Principal().getEncoded());
		tb.append(CKA_SERIAL_NUMBER, cert.getSerialNumber().toByteArray());
		tb.append(CKA_VALUE, cert.getEncoded());
		if (id != null) {
			tb.append(CKA_ID, id);
		}
		Pkcs11Tool.createObject(getCryptoki(), getSession(), tb.toCkAttributeArray());
	}

	/**
	 * Encoded keys cannot be imported into the token.
	 */
	protected void setKeyEntry(TokenKeyStoreEntryAlias alias, byte[] key, Certificate[] chain)
			throws CertificateParsingException, PKCS11Exception, InvalidKeyException, IOException,
			NoSuchAlgorithmException, KeyStoreException {
		throw new KeyStoreException("Encoded keys are not supported.");
	}

	/**
	 * Copies the secret key to a token object labelled with the alias.
	 */
	protected void setSecretKey(TokenKeyStoreEntryAlias alias, SecretKeyAbstr key) throws InvalidKeyException,
			PKCS11Exception, IOException, NoSuchAlgorithmException, KeyStoreException {
		// The key is looked up in a session of its own slot, so the copy is made on the key's
		// token. The store's slot is restored in the finally, even after a failure.
		long storeVirtualSlotId = getVirtualSlotId();
		setVirtualSlotId(key.getVirtualSlotId());
		try {
			long handle = Pkcs11Tool.findObject(getCryptoki(), getSession(), key.getCkTemplate().toCkAttributeArray());
			if (handle == 0) {
				throw new InvalidKeyException("Secret key not found on the token.");
			}
			TemplateBuilder tb = new TemplateBuilder().append(CKA_TOKEN, true).append(CKA_LABEL, alias.getLabel());
			// The original object stays. The map keeps the caller's key object, which still names
			// the original CKA_ID.
			getCryptoki().C_CopyObject(getSession().getSessionId(), handle, tb.toCkAttributeArray());
			entries.put(alias.getLabel(), new TokenKeyStoreEntry.SecretKeyEntry(alias.getLabel(), key));
		} finally {
			release();
			setVirtualSlotId(storeVirtualSlotId);
		}
	}

	// ******************************************************************************************
	// helpers for subclasses
	// ******************************************************************************************

	protected TokenKeyStoreEntry.PrivateKeyEntry addPrivateKeyEntry(TokenKeyStoreEntryAlias alias,
			PrivateKeyHandleWrapper pkhw) {
		// Replaces any earlier map entry with the same label.
		TokenKeyStoreEntry.PrivateKeyEntry entry = new TokenKeyStoreEntry.PrivateKeyEntry(alias.getLabel(), pkhw);
		entries.put(alias.getLabel(), entry);
		return entry;
	}

	/**
	 * Stores the chain on the token under the entry's label, the first certificate with the key's
	 * CKA_ID, and keeps it with the entry.
	 */
	protected void setCertificateChain(TokenKeyStoreEntry.PrivateKeyEntry entry, Certificate[] chain)
			throws PKCS11Exception, CertificateException {
		try {
			// Old certificates with the label are removed first, so a shorter new chain leaves
			// none of them behind.
			for (long handle : findLabelled(CKO_CERTIFICATE, entry.getLabel())) {
				Pkcs11Tool.destroyObject(getCryptoki(), getSession(), handle);
			}
			byte[] id = entry.getPrivateKeyHandle().getPrivateKey().getId();
			for (int i = 0; i < chain.length; i++) {
				// Only chain[0] carries the key's CKA_ID, which links it to the private key. Every
				// element must be an X509Certificate.
				storeCertificate(entry.getLabel(), (X509Certificate) chain[i], i == 0 ? id : null);
			}
			// Keeps a copy, so later changes to the caller's array do not reach the entry. From
			// now on getCertificateChain returns this copy.
			entry.setChain(chain.clone());
		} finally {
			release();
		}
	}

	/**
	 * Sets CKA_SUBJECT of a private key; a token that refuses it leaves the key as it is.
	 */
	protected void setPrivateKeySubjectSafe(long handle, X500Name subject) {
		try {
			// Uses the caller's session; release is left to the caller.
			Pkcs11Tool.setAttributeValue(getCryptoki(), getSession(), handle, CKA_SUBJECT, subject.getEncoded());
		} catch (PKCS11Exception e) {
			log("failed to set private key subject: " + e.getMessage());
		} catch (IOException e) {
			log("failed to encode private key subject: " + e.getMessage());
		}
	}

	// ******************************************************************************************
	// KeyStoreSpi
	// ******************************************************************************************

	@Override
	public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException,
			CertificateException {
		log(getClass().getName() + ".engineLoad(stream, password)");
		// The policy checks come before any token access.
		if (policy.isInputStreamRequired() && stream == null) {
			throw new IOException("Key store input stream required.");
		}
		if (policy.isStorePasswordRequired() && password == null) {
			throw new IOException("Key store password required.");
		}
		try {
			load(stream, password);
		} catch (PKCS11Exception e) {
			IOException ioe = new IOException(e.getMessage());
			// A wrong PIN becomes an IOException whose cause is an UnrecoverableKeyException, the
			// form KeyStore.load documents for a wrong password.
			if (e.getErrorCode() == CKR_PIN_INCORRECT) {
				ioe.initCause(new UnrecoverableKeyException("Wrong key store password."));
			} else {
				ioe.initCause(e);
			}
			throw ioe;
		}
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException,
			CertificateException {
		if (policy.isOutputStreamRequired() && stream == null) {
			throw new IOException("Key store output stream required.");
		}
		try {
			store(stream, password);
		} catch (PKCS11Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public Enumeration<String> engineAliases() {
		return enumerateAliases();
	}

	@Override
	public int engineSize() {
		// Counts distinct labels the same way engineAliases lists them, querying the token each
		// time.
		List<String> aliases = new ArrayList<String>();
		listAliases(aliases);
		return aliases.size();
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		return containsAlias(new TokenKeyStoreEntryAlias(alias));
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		try {
			// The result is dropped, so deleting an unknown alias is not an error.
			deleteEntry(new TokenKeyStoreEntryAlias(alias));
		} catch (PKCS11Exception e) {
			throw new KeyStoreException(e.getMessage(), e);
		}
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		return getCertificate(new TokenKeyStoreEntryAlias(alias));
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		// Certificate entries and unknown aliases get null here; only key entries get a chain.
		return isKeyEntry(new TokenKeyStoreEntryAlias(alias)) ? getCertificateChain(new TokenKeyStoreEntryAlias(alias))
				: null;
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		return getCertificateAlias(cert);
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		return getCreationDate(new TokenKeyStoreEntryAlias(alias));
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		return isKeyEntry(new TokenKeyStoreEntryAlias(alias));
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		return isCertificateEntry(new TokenKeyStoreEntryAlias(alias));
	}

	@Override
	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		try {
			return getPrivateKey(new TokenKeyStoreEntryAlias(alias), password);
		} catch (PKCS11Exception e) {
			Util.throwProviderException(e);
			return null;
		} catch (KeyStoreException e) {
			// KeyStore and I/O failures become UnrecoverableKeyException, with the original
			// exception as cause.
			UnrecoverableKeyException uke = new UnrecoverableKeyException(e.getMessage());
			uke.initCause(e);
			throw uke;
		} catch (IOException e) {
			UnrecoverableKeyException uke = new UnrecoverableKeyException(e.getMessage());
			uke.initCause(e);
			throw uke;
		}
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		if (!(cert instanceof X509Certificate)) {
			throw new KeyStoreException("Only X.509 certificates are supported.");
		}
		TokenKeyStoreEntryAlias entryAlias = new TokenKeyStoreEntryAlias(alias);
		// A certificate may not replace a key entry. Otherwise every object with the label, an
		// earlier certificate included, is destroyed before the new one is stored.
		if (isKeyEntry(entryAlias)) {
			throw new KeyStoreException("Alias " + alias + " is a key entry.");
		}
		try {
			deleteEntry(entryAlias);
			setCertificateEntry(entryAlias, (X509Certificate) cert);
		} catch (PKCS11Exception e) {
			throw new KeyStoreException(e.getMessage(), e);
		} catch (CertificateException e) {
			throw new KeyStoreException(e.getMessage(), e);
		}
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		try {
			// The base setKeyEntry always refuses. Failures other than KeyStoreException are
			// wrapped.
			setKeyEntry(new TokenKeyStoreEntryAlias(alias), key, chain);
		} catch (KeyStoreException e) {
			throw e;
		} catch (Exception e) {
			throw new KeyStoreException(e.getMessage(), e);
		}
	}

	/**
	 * A private key of this provider is copied to a token object labelled with the alias, its
	 * chain stored with it, and the device handler (if any) given the key and the chain; a secret
	 * key goes to setSecretKey.
	 */
	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		TokenKeyStoreEntryAlias entryAlias = new TokenKeyStoreEntryAlias(alias);
		try {
			// Secret keys take their own path and skip the chain check and the device handler.
			if (key instanceof SecretKeyAbstr) {
				setSecretKey(entryAlias, (SecretKeyAbstr) key);
				return;
			}
			if (!(key instanceof PrivateKeyAbstr)) {
				throw new KeyStoreException("Unsupported key: " + Util.getClassName(key));
			}
			if (policy.isChainRequiredForKeyEntry() && (chain == null || chain.length == 0)) {
				throw new KeyStoreException("Certificate chain required.");
			}
			PrivateKeyAbstr privateKey = (PrivateKeyAbstr) key;
			long handle;
			try {
				// The key must already be on this store's token. It is found by class, key type
				// and CKA_ID in the store's session.
				handle = Pkcs11Tool.findObject(getCryptoki(), getSession(), privateKey.getCkTemplate().toCkAttributeArray());
			} finally {
				release();
			}
			if (handle == 0) {
				throw new KeyStoreException("Private key not found on the token.");
			}
			// Every other object with the alias label is destroyed, but the found key is kept even
			// if it already carries this label.
			destroyLabelled(alias, handle);
			if (deviceHandler != null && deviceHandler.exists(entryAlias)) {
				deviceHandler.remove(entryAlias);
			}
			PrivateKeyHandleWrapper pkhw;
			try {
				// With deleteOld true, the key is moved: afterwards the found handle no longer
				// exists, and only the handle in pkhw is valid.
				pkhw = copyPrivateKey(getCryptoki(), getSession(), new PrivateKeyHandleWrapper(handle, privateKey),
						entryAlias, true);
				if (chain != null && chain.length != 0) {
					// The subject comes from chain[0]. If the token refuses CKA_SUBJECT, only the
					// key object records it.
					X500Name subject = X500Name.asX500Name(((X509Certificate) chain[0]).getSubjectX500Principal());
					setPrivateKeySubjectSafe(pkhw.getHandle(), subject);
					pkhw.getPrivateKey().setSubject(subject);
				}
			} finally {
				release();
			}
			// The map entry must exist before the chain is stored, because setCertificateChain
			// reads the key's CKA_ID from it.
			TokenKeyStoreEntry.PrivateKeyEntry entry = addPrivateKeyEntry(entryAlias, pkhw);
			if (chain != null && chain.length != 0) {
				setCertificateChain(entry, chain);
			}
			if (deviceHandler != null) {
				// The device gets the key first and then its chain, with the password as given.
				deviceHandler.addPrivateKey(entryAlias, pkhw, password);
				if (chain != null && chain.length != 0) {
					deviceHandler.updateChain(entryAlias, chain, password);
				}
			}
		} catch (KeyStoreException e) {
			// A KeyStoreException passes through unchanged. Any other failure is wrapped,
			// including token errors and a chain element that is not an X509Certificate.
			throw e;
		} catch (Exception e) {
			throw new KeyStoreException(e.getMessage(), e);
		}
	}
}

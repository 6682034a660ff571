/*
 * Exposes the user's personal certificates and their private keys through the KeyStore SPI as a
 * read-only, in-memory list that engineLoad fills. On Windows the native loadMSCertificates feeds
 * entries back through generateCertificate and generateCertificateChainAndKey. On other platforms
 * a personal store index is read, and the AbstractTokenKeyStore for each provider type builds the
 * entries. Lookups scan the list linearly by alias, and private keys are fetched on demand from
 * the AbstractTokenKeyStore that matches the entry. The mutating methods throw
 * UnsupportedOperationException, so lookups return data only after engineLoad has run.
 */
package by.peltelin.crypto.pkcs11.provider.universal;

import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.pkcs11.provider.universal.AbstractTokenKeyStore.ProvType;
import by.peltelin.crypto.pkcs11.provider.universal.PersonalStoreIndex.StoreEntry;
import by.peltelin.crypto.util.NativeLibraryLoader;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public class AvPersonalKeyStore extends KeyStoreSpi {

	/**
	 * Filled only by engineLoad and the callbacks it triggers; every lookup scans it in order, so
	 * with duplicate aliases the first entry wins.
	 */
	private List<KeyEntry> entries = new ArrayList<KeyEntry>();
	/**
	 * Created in engineLoad before the native path starts, because generateCertificate parses with
	 * it but never creates it itself.
	 */
	private CertificateFactory cf;
	/**
	 * Holds the platform check from the last engineLoad; the same value selects the loading path
	 * there.
	 */
	private boolean win;

	/**
	 * A null or unknown alias yields null before the password is checked, so only an existing
	 * alias with a null password throws IllegalArgumentException. The key is read by the
	 * AbstractTokenKeyStore chosen by the entry's provider type. An UnrecoverableKeyException
	 * passes through unchanged, and any other exception is wrapped in one with the original as its
	 * cause, so callers see only the declared checked types.
	 */
	@Override
	public Key engineGetKey(String alias, char[] password)
			throws NoSuchAlgorithmException, UnrecoverableKeyException {
		if (Util.isDebugUniversal()) {
			Util.logUni(getClass().getName() + ".engineGetKey(" + alias + ")");
		}
		if (alias == null) {
			return null;
		}
		final KeyEntry entry = getEntry(alias);
		if (entry == null) {
			if (Util.isDebugUniversal()) {
				Util.logUni(getClass().getName() + ".engineGetKey(" + alias
						+ "): no such alias");
			}
			return null;
		}
		if (password == null) {
			throw new IllegalArgumentException("password is null");
		}
		Key privateKey = null;
		try {
			privateKey = AbstractTokenKeyStore.getInstance(entry.getProvType())
					.getKey(entry, password);
		} catch (UnrecoverableKeyException e) {
			throw e;
		} catch (Exception e) {
			UnrecoverableKeyException uke = new UnrecoverableKeyException(
					e.getMessage());
			uke.initCause(e);
			throw uke;
		}
		if (Util.isDebugUniversal()) {
			Util.logUni(getClass().getName()
					+ ".engineGetKey(" + alias + "): "
					+ (privateKey == null ? "not found" : privateKey.getClass()
							.getName()));
		}
		return privateKey;
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		if (Util.isDebugUniversal()) {
			Util.logUni(getClass().getName() + ".engineGetCertificateChain("
					+ alias + ")");
		}
		if (alias == null) {
			return null;
		}
		X509Certificate[] certificateChain = getChain(alias);
		if (Util.isDebugUniversal()) {
			Util.logUni(getClass().getName()
					+ ".engineGetCertificateChain("
					+ alias
					+ "): "
					+ (certificateChain == null ? "not found"
							: "found chain with " + certificateChain.length
									+ " certificates"));
		}
		return certificateChain;
	}

	/**
	 * Falls back to ProvType.UNKNOWN when no entry matches; engineIsKeyEntry and
	 * engineIsCertificateEntry read that as "not a key entry".
	 */
	private ProvType getProvType(String alias) {
		for (KeyEntry entry : entries) {
			if (entry.getAlias().equals(alias)) {
				return entry.getProvType();
			}
		}
		return ProvType.UNKNOWN;
	}

	/**
	 * Returns null when nothing matches, which lets engineGetKey answer null without reaching any
	 * token.
	 */
	private KeyEntry getEntry(String alias) {
		for (KeyEntry entry : entries) {
			if (entry.getAlias().equals(alias)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Returns a copy of the stored array so callers cannot reorder or replace the certificates
	 * held here, though the certificate objects are shared. An entry with a null chain is passed
	 * over and the search goes on, so such an entry counts as absent for engineContainsAlias and
	 * engineGetCertificate.
	 */
	private X509Certificate[] getChain(String alias) {
		for (KeyEntry entry : entries) {
			if (entry.getAlias().equals(alias)) {
				X509Certificate[] chain = entry.getChain();
				if (chain != null) {
					return chain.clone();
				}
			}
		}
		return null;
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		if (Util.isDebugUniversal()) {
			Util.logUni(getClass().getName() + ".engineGetCertificate(" + alias
					+ ")");
		}
		// Index 0 holds the alias's own certificate in KeyStore chain order; an empty chain and a
		// missing alias both give null.
		final X509Certificate[] certificateChain = getChain(alias);
		final X509Certificate certificate = certificateChain == null
				|| certificateChain.length == 0 ? null : certificateChain[0];
		if (Util.isDebugUniversal()) {
			Util.logUni(getClass().getName() + ".engineGetCertificate(" + alias
					+ "): " + (certificate == null ? "not found" : "found"));
		}
		return certificate;
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		if (Util.isDebugUniversal()) {
			Util.logUni(getClass().getName() + ".engineGetCreationDate(" + alias
					+ ")");
		}
		// No creation time is kept, so this always returns null.
		return null;
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password,
			Certificate[] chain) throws KeyStoreException {
		if (Util.isDebugUniversal()) {
			Util.logUni(getClass().getName() + ".engineSetKeyEntry(" + alias
					+ ", " + Util.getClassName(key)
					+ ", password, certificate chain)");
		}
		// The store is read-only: each of the four mutators logs and then throws
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
			throws KeyStoreException {
		if (Util.isDebugUniversal()) {
			Util.logUni(getClass().getName() + ".engineSetKeyEntry(" + alias
					+ ", protected key, certificate chain)");
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert)
			throws KeyStoreException {
		if (Util.isDebugUniversal()) {
			Util.logUni(getClass().getName() + ".engineSetCertificateEntry("
					+ alias + ", certificate)");
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		if (Util.isDebugUniversal()) {
			Util.logUni(getClass().getName() + ".engineDeleteEntry(" + alias
					+ ")");
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public Enumeration<String> engineAliases() {
		if (Util.isDebugUniversal()) {
			Util.logUni(getClass().getName() + ".engineAliases()");
		}
		// The enumeration wraps a live iterator over the list, so if a reload runs while it is in
		// use, nextElement fails with ConcurrentModificationException, as ArrayList iterators are
		// fail-fast.
		final Iterator<KeyEntry> iterator = entries.iterator();
		return new Enumeration<String>() {

			public boolean hasMoreElements() {
				return iterator.hasNext();
			}

			public String nextElement() {
				return iterator.next().getAlias();
			}
		};
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		if (Util.isDebugUniversal()) {
			Util.logUni(getClass().getName() + ".engineContainsAlias(" + alias
					+ ")");
		}
		// Presence is judged by a non-null chain rather than by the entry list alone, so an entry
		// without certificates is reported absent even though engineAliases lists it and
		// engineSize counts it.
		final boolean result = getChain(alias) != null;
		if (result) {
			if (Util.isDebugUniversal()) {
				Util.logUni(getClass().getName() + ".engineContainsAlias("
						+ alias + "): exists");
			}
		} else {
			if (Util.isDebugUniversal()) {
				Util.logUni(getClass().getName() + ".engineContainsAlias("
						+ alias + "): does not exist");
			}
		}
		return result;
	}

	@Override
	public int engineSize() {
		if (Util.isDebugUniversal()) {
			Util.logUni(getClass().getName() + ".engineSize()");
		}
		final int size = entries.size();
		if (Util.isDebugUniversal()) {
			Util.logUni(getClass().getName() + ".engineSize(): " + size);
		}
		return size;
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		if (Util.isDebugUniversal()) {
			Util.logUni(getClass().getName() + ".engineIsKeyEntry(" + alias
					+ ")");
		}
		if (alias == null) {
			return false;
		}
		// Any known provider type marks a key entry; no token is contacted, so true here does not
		// guarantee that engineGetKey will succeed.
		final ProvType provType = getProvType(alias);
		if (!provType.isKnown()) {
			if (Util.isDebugUniversal()) {
				Util.logUni(getClass().getName() + ".engineIsKeyEntry(" + alias
						+ "): no such alias");
			}
			return false;
		}
		if (Util.isDebugUniversal()) {
			Util.logUni(getClass().getName() + ".engineIsKeyEntry(" + alias
					+ "): true [provType=" + provType + "]");
		}
		return true;
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		if (Util.isDebugUniversal()) {
			Util.logUni(getClass().getName() + ".engineIsCertificateEntry("
					+ alias + ")");
		}
		// Only entries that have a chain but no known provider type count here, so no alias is
		// ever both a key entry and a certificate entry.
		final boolean result = getChain(alias) != null
				&& !getProvType(alias).isKnown();
		if (Util.isDebugUniversal()) {
			Util.logUni(getClass().getName() + ".engineIsCertificateEntry("
					+ alias + "): " + result);
		}
		return result;
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		if (Util.isDebugUniversal()) {
			Util.logUni(getClass().getName()
					+ ".engineGetCertificateAlias(certificate)");
		}
		if (cert == null) {
			return null;
		}
		final String certificateAlias = getCertificateAlias(cert);
		if (Util.isDebugUniversal()) {
			Util.logUni(getClass().getName()
					+ ".engineGetCertificateAlias(certificate): "
					+ certificateAlias);
		}
		return certificateAlias;
	}

	/**
	 * Compares the certificate with equals against the first element of each chain and returns the
	 * first hit; null or empty chains are skipped.
	 */
	private String getCertificateAlias(Certificate cert) {
		for (KeyEntry entry : entries) {
			X509Certificate[] chain = entry.getChain();
			if (chain != null && chain.length > 0 && cert != null
					&& cert.equals(chain[0])) {
				return entry.getAlias();
			}
		}
		return null;
	}

	@Override
	public void engineStore(OutputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		// Only logs; the stream and password are not used and nothing is persisted.
		if (Util.isDebugUniversal()) {
			Util.logUni(getClass().getName()
					+ ".engineStore(stream, password)");
		}
	}

	@Override
	public void engineLoad(InputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		if (Util.isDebugUniversal()) {
			Util.logUni(getClass().getName()
					+ ".engineLoad(stream, password)");
		}
		// Clearing first makes each load replace the previous contents; the stream and password
		// are never read.
		entries.clear();
		if (cf == null) {
			cf = CertificateFactory.getInstance("X.509");
		}
		try {
			final NativeLibraryLoader nll = NativeLibraryLoader
					.getInstance("avjceprov");
			win = nll.isWin();
			// The native method needs the JNI library loaded first and cf already set, because its
			// callbacks parse with cf and append to entries.
			if (win) {
				nll.loadLibrary("AvUniversalJNI");
				loadMSCertificates();
			} else {
				// Each index record is turned into an entry by the store for its provider type.
				final PersonalStoreIndex index = new PersonalStoreIndex();
				index.load(PersonalStoreIndex.getIndexFile());
				for (StoreEntry entry : index.getEntries()) {
					try {
						ProvType provType = ProvType.valueOfName(entry.getProviderType());
						// Records with an unrecognised provider type are skipped instead of
						// failing the load.
						if (!provType.isKnown()) {
							if (Util.isDebugUniversal()) {
								Util.logUni(getClass().getName()
										+ ".engineLoad(stream, password): ignoring entry with unknown prov type: "
										+ entry);
							}
							continue;
						}
						final AbstractTokenKeyStore atk = AbstractTokenKeyStore.getInstance(provType);
						KeyEntry keyEntry = atk.createEntryFromIndex(entry, cf);
						// A null result from createEntryFromIndex is skipped as well.
						if (keyEntry != null) {
							entries.add(keyEntry);
						}
					} catch (PKCS11Exception e) {
						// A token error aborts the whole load, and the entries added before it
						// stay in the list.
						throw new ProviderException(e.getMessage(), e);
					}
				}
			}
		} catch (KeyStoreException e) {
			// A KeyStoreException from either path is rethrown unchecked, because the engineLoad
			// signature cannot declare it.
			throw new ProviderException(e.getMessage(), e);
		}
		if (Util.isDebugUniversal()) {
			Util.logUni(getClass().getName() + ".engineLoad(stream, password): loaded entries count: " + entries.size());
		}
	}

	/**
	 * Parses every certificate in the byte array with CertificateFactory.generateCertificates and
	 * appends them to the caller's collection. Parse errors and any other failures are swallowed
	 * and logged only in debug mode, so a bad blob leaves the collection unchanged and loading
	 * continues.
	 */
	@SuppressWarnings("unused") // used via jni
	private void generateCertificate(byte[] data,
			Collection<Certificate> certCollection) {
		try {
			Collection< ? extends Certificate> c = cf.generateCertificates(
					new ByteArrayInputStream(data));
			certCollection.addAll(c);
		} catch (java.security.cert.CertificateException e) {
			if (Util.isDebugUniversal()) {
				Util.logUni("cert parse error");
				e.printStackTrace();
			}
		} catch (Throwable t) {
			if (Util.isDebugUniversal()) {
				Util.logUni("unexpected error");
				t.printStackTrace();
			}
		}
	}

	/**
	 * Copies the collected chain into an array in iteration order and appends a KeyEntry whose
	 * integer type is mapped through ProvType.valueOf. Any failure is swallowed, so that key
	 * simply does not appear after the load.
	 */
	@SuppressWarnings("unused") // used via jni
	private void generateCertificateChainAndKey(String alias,
			Collection<X509Certificate> certificates, int provType) {
		try {
			X509Certificate[] array = certificates.toArray(
					new X509Certificate[0]);
			if (Util.isDebugUniversal()) {
				Util.logUni("found private key entry" + ", alias: " + alias
						+ ", provType (internal): " + provType);
				Util.logUni("private key associated cert chain (size: "
						+ certificates.size() + "): ");
				for (Certificate c : certificates) {
					Util.debug((X509Certificate) c);
				}
			}
			entries.add(new KeyEntry(array, alias, ProvType
					.valueOf(provType)));
		} catch (Throwable t) {
			if (Util.isDebugUniversal()) {
				Util.logUni("unexpected error");
				t.printStackTrace();
			}
		}
	}

	/**
	 * Implemented in the AvUniversalJNI library; it must be called only after that library is
	 * loaded, or it throws UnsatisfiedLinkError.
	 */
	private native void loadMSCertificates() throws KeyStoreException;
}

/*
 * Exposes trusted root certificates through the KeyStore SPI as a read-only list of alias-to-chain
 * entries that holds no private keys. engineLoad clears the list and then fills it. On Windows it
 * uses a native method that calls back into generateCertificate and generateCertificateChain, and
 * elsewhere it reads the certificate files in the Root/certs folder. Lookups scan the list
 * linearly by alias and return copies of the stored arrays. The mutating methods throw
 * UnsupportedOperationException, and engineStore writes nothing.
 */
package by.peltelin.crypto.pkcs11.provider.universal;

import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;
import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.util.NativeLibraryLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import sun.security.x509.KeyIdentifier;

public class AvRootKeyStore extends KeyStoreSpi {

	/**
	 * Pairs a chain with its alias. A null alias is replaced by the decimal form of the array's
	 * identity hash code, which is not guaranteed unique and differs from one load to the next.
	 */
	private static class CertificateChainEntry {

		private X509Certificate[] chain;
		private String alias;

		public CertificateChainEntry(X509Certificate[] chain, String alias) {
			super();
			this.chain = chain;
			if (alias == null) {
				this.alias = String.valueOf(chain.hashCode());
			} else {
				this.alias = alias;
			}
		}

		public final X509Certificate[] getChain() {
			return chain;
		}

		public final String getAlias() {
			return alias;
		}
	}

	/**
	 * Every chain added by this class has at least one element: the file path wraps a single
	 * certificate and generateCertificateChain rejects empty collections. getCertificateAlias
	 * relies on this when it reads element 0.
	 */
	private List<CertificateChainEntry> entries = new ArrayList<CertificateChainEntry>();
	/**
	 * Created lazily by generateCertificate on its first call.
	 */
	private CertificateFactory cf;

	public AvRootKeyStore() {
		super();
	}

	@Override
	public Key engineGetKey(String alias, char[] password)
			throws NoSuchAlgorithmException, UnrecoverableKeyException {
		if (Util.isDebugUniversal()) {
			Util.logUni(getClass().getName() + ".engineGetKey(" + alias + ")");
		}
		// No private keys are kept, so every alias yields null whatever the password.
		return null;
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
	 * Returns a copy of the first matching chain so callers cannot alter the stored array; returns
	 * null when no alias is equal.
	 */
	private X509Certificate[] getChain(String alias) {
		for (CertificateChainEntry entry : entries) {
			if (entry.getAlias().equals(alias)) {
				return entry.getChain().clone();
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
		final X509Certificate[] certificateChain = getChain(alias);
		// Index 0 is the alias's own certificate; a missing alias gives null.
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
		// No creation time is stored, so this always returns null.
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
		// The enumeration wraps a live iterator over the list, so a reload while it is in use
		// makes nextElement throw ConcurrentModificationException.
		final Iterator<CertificateChainEntry> iterator = entries.iterator();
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
		// Every stored entry has a chain, so this reduces to plain alias presence.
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

	/**
	 * The Root key store holds no keys, so no alias is a key entry.
	 */
	@Override
	public boolean engineIsKeyEntry(String alias) {
		if (Util.isDebugUniversal()) {
			Util.logUni(getClass().getName() + ".engineIsKeyEntry(" + alias
					+ ")");
		}
		return false;
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		if (Util.isDebugUniversal()) {
			Util.logUni(getClass().getName() + ".engineIsCertificateEntry("
					+ alias + ")");
		}
		// Every entry here is a certificate entry, so existence alone decides the answer.
		final boolean result = getChain(alias) != null;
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
	 * Only each chain's first certificate is compared, so a certificate that appears deeper in a
	 * chain is not found.
	 */
	private String getCertificateAlias(Certificate cert) {
		for (CertificateChainEntry entry : entries) {
			if (cert.equals(entry.getChain()[0])) {
				return entry.getAlias();
			}
		}
		return null;
	}

	@Override
	public void engineStore(OutputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		// Only logs; nothing is written and the stream and password are not used.
		if (Util.isDebugUniversal()) {
			Util.logUni(getClass().getName() + ".engineStore(stream, password)");
		}
	}

	@Override
	public void engineLoad(InputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		if (Util.isDebugUniversal()) {
			Util.logUni(getClass().getName() + ".engineLoad(stream, password)");
		}
		try {
			// Cleared first so that a reload replaces the contents instead of appending; the
			// stream and password are ignored.
			entries.clear();
			final NativeLibraryLoader nll = NativeLibraryLoader
					.getInstance("avjceprov");
			// if Windows then load certificates from MS Certificate Store
			// if not Windows then load available certificates from AVPKI folder
			if (nll.isWin()) {
				nll.loadLibrary("AvUniversalJNI");
				loadMSCertificates();
			} else {
				// Each certificate file under Root/certs becomes a one-element chain named after
				// its file name. Passing through a HashSet collapses entries that X509CertEntry
				// treats as equal and leaves the order of aliases unspecified.
				final X509CertDirEntry certsDir = new X509CertDirEntry(Utils.getAvPKIDir("Root/certs"), false);
				Set<X509CertEntry> certs = new HashSet<X509CertEntry>(certsDir.getEntries());
				for (X509CertEntry certificate : certs) {
					entries.add(new CertificateChainEntry(new X509Certificate[] {certificate.getCertificate()}, certificate.getFile().getName()));
				}
			}
			if (Util.isDebugUniversal()) {
				Util.logUni(getClass().getName() + ".engineLoad(stream, password): loaded entries count: " + entries.size());
			}
		} catch (KeyStoreException e) {
			// Rethrown unchecked because the engineLoad signature cannot declare
			// KeyStoreException.
			throw new ProviderException(e.getMessage(), e);
		}
	}

	/**
	 * Creates the X.509 factory on first use, then parses every certificate in the buffer into the
	 * caller's collection. Errors are only logged in debug mode, which leaves the collection as it
	 * was.
	 */
	@SuppressWarnings("unused") // used via jni
	private void generateCertificate(byte[] data,
			Collection<Certificate> certCollection) {
		try {
			if (cf == null) {
				cf = CertificateFactory.getInstance("X.509");
			}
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
	 * Builds the alias from the given alias, the public key identifier of the first certificate
	 * and a SHA-1 digest of that certificate's encoding. For the alias "Root CA" the result takes
	 * the form "Root CA keyhash:<hex> certhash:<hex>". If either hash fails, its part is left out
	 * and the entry is still added. A null or empty collection adds nothing.
	 */
	@SuppressWarnings("unused") // used via jni
	private void generateCertificateChain(String alias,
			Collection<X509Certificate> certificates) {
		try {
			if (certificates == null || certificates.isEmpty()) {
				if (Util.isDebugUniversal()) {
					Util.logUni("empty cert chain for alias: \"" + alias + "\"");
				}
				return;
			}
			final StringBuilder sb = new StringBuilder(alias);
			X509Certificate cert = certificates.iterator().next();
			try {
				KeyIdentifier keyIdentifier = new KeyIdentifier(cert.getPublicKey());
				sb.append(" keyhash:").append(ByteArrayUtil.toHexString(keyIdentifier.getIdentifier()));
			} catch (Throwable t) {
				if (Util.isDebugUniversal()) {
					Util.logUni("Error while generating key id: ");
					t.printStackTrace();
				}
			}
			try {
				MessageDigest md = MessageDigest.getInstance("SHA1");
				byte[] digest = md.digest(cert.getEncoded());
				sb.append(" certhash:").append(ByteArrayUtil.toHexString(digest));
			} catch (Throwable t) {
				if (Util.isDebugUniversal()) {
					Util.logUni("Error while generating cert hash: ");
					t.printStackTrace();
				}
			}
			// Two chains passed under the same alias end up with distinct aliases, provided their
			// first certificates differ and the hashes were computed.
			alias = sb.toString();
			if (Util.isDebugUniversal()) {
				Util.logUni("adding cert chain with alias: \"" + alias + "\"");
				for (Certificate c : certificates) {
					Util.debug((X509Certificate) c);
				}
			}
			X509Certificate[] array = certificates.toArray(
					new X509Certificate[0]);
			// Any failure before this point, including an element that is not an X509Certificate,
			// is swallowed below, so that chain simply does not appear.
			entries.add(new CertificateChainEntry(array, alias));
		} catch (Throwable t) {
			if (Util.isDebugUniversal()) {
				Util.logUni("unexpected error");
				t.printStackTrace();
			}
		}
	}

	/**
	 * Implemented in the AvUniversalJNI library, which engineLoad loads just before calling it.
	 */
	private native void loadMSCertificates() throws KeyStoreException;
}

/*
 * Lists the files of one directory as X509CertEntry objects, each holding the certificate read
 * from its file. getEntries rebuilds that list whenever the inherited isModified check reports
 * true. getCertificates walks the list and asks each entry for its own, possibly reloaded,
 * certificate. It skips nulls and, with a selector, keeps only the matches.
 */
package by.peltelin.crypto.pkcs11.provider.universal;

import by.peltelin.crypto.pkcs11.provider.Util;

import java.io.File;
import java.io.IOException;
import java.security.cert.CertSelector;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

class X509CertDirEntry extends FileEntry {
	
	private List<X509CertEntry> entries;

	public X509CertDirEntry(String filePath) throws CertificateException, IOException {
		super(filePath, true);
		load();
	}

	public X509CertDirEntry(File file) throws CertificateException, IOException {
		// Requires the directory to exist, the same as the String constructor.
		this(file, true);
	}

	public X509CertDirEntry(File file, boolean shouldExist) throws CertificateException, IOException {
		super(file, shouldExist);
		load();
	}

	/**
	 * Resets and reads current directories files list
	 */
	private void load() throws CertificateException, IOException {
		if (Util.isDebugUniversal()) {
			Util.logUni("loading certs from: " + file.getAbsolutePath());
		}
		if (! isDirectoryExists()) {
			if (isShouldExist()) {
				throw new IOException("File " + file + " does not exist or is not a directory.");
			} else {
				if (Util.isDebugUniversal()) {
					Util.logUni("path not found");
				}
				// With shouldExist false, a missing directory yields an empty immutable list, so
				// lookups return nothing instead of failing.
				entries = Collections.emptyList();
				return;
			}
		}

		File[] files = file.listFiles();
		if (files == null) {
			throw new IOException("Cannot list directory " + file + ".");
		}

		if (Util.isDebugUniversal()) {
			Util.logUni("caching found files: " + files.length);
		}
		List<X509CertEntry> result = new LinkedList<X509CertEntry>();
		// Here file names each child and hides the field; a child whose certificate fails to load
		// throws out of load.
		for (File file : files) {
			result.add(new X509CertEntry(file));
		}

		// Replaced only after all children are wrapped, so a failed reload keeps the old list.
		this.entries = result;
	}

	/**
	 * Returns {@link List} of {@link X509CertEntry} of the directory, reloading it if modified.
	 */
	public synchronized List<X509CertEntry> getEntries() throws CertificateException, IOException {
		if (isModified()) {
			load();
		}
		return entries;
	}

	/**
	 * Retrieves all X509Certificates from the directory.
	 */
	public List<X509Certificate> getCertificates() throws CertificateException, IOException {
		List<X509Certificate> result = new LinkedList<X509Certificate>();

		for (X509CertEntry x509CertEntry : getEntries()) {
			X509Certificate cert = x509CertEntry.getCertificate();
			if (cert != null) {
				if (Util.isDebugUniversal()) {
					Util.debug(cert);
				}
				result.add(cert);
			}
		}

		return result;
	}
	/**
	 * Retrieves X509Certificates from the directory matching the selector; all of them if the selector is null.
	 */
	public List<X509Certificate> getCertificates(CertSelector certselector) throws CertificateException, IOException {
		if (certselector == null) {
			return getCertificates();
		}
		List<X509Certificate> result = new LinkedList<X509Certificate>();
		for (X509CertEntry x509CertEntry : getEntries()) {
			X509Certificate cert = x509CertEntry.getCertificate();
			// A null certificate means the file has gone since the list was built, so it is
			// skipped before matching.
			if (cert != null) {
				if (Util.isDebugUniversal()) {
					Util.debug(cert);
				}
				boolean match = certselector.match(cert);
				if (Util.isDebugUniversal()) {
					Util.logUni("selector match: " + match);
				}
				if (match) {
					result.add(cert);
				}
			}
		}
		return result;
	}

}

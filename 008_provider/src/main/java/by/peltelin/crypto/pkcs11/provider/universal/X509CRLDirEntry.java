/*
 * Lists the files of one directory as X509CRLEntry objects, each holding the CRL read from its
 * file. getEntries rebuilds that list whenever the inherited isModified check reports true.
 * getCRLs walks the list and asks each entry for its own, possibly reloaded, CRL. It skips nulls
 * and, when given a selector, keeps only the matches.
 */
package by.peltelin.crypto.pkcs11.provider.universal;

import by.peltelin.crypto.pkcs11.provider.Util;

import java.io.File;
import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.CRLSelector;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

class X509CRLDirEntry extends FileEntry {
	
	private List<X509CRLEntry> entries;

	public X509CRLDirEntry(String filePath) throws CertificateException, IOException, CRLException {
		super(filePath, true);
		load();
	}

	public X509CRLDirEntry(File file) throws CertificateException, CRLException, IOException {
		super(file, true);
		load();
	}

	public X509CRLDirEntry(File file, boolean shouldExist) throws CertificateException, CRLException, IOException {
		super(file, shouldExist);
		load();
	}

	/**
	 * Resets and reads current directories files list
	 */
	private void load() throws CertificateException, IOException, CRLException {
		if (Util.isDebugUniversal()) {
			Util.logUni("loading CRLs from: " + file.getAbsolutePath());
		}
		// When the directory is allowed to be absent, a missing one gives an empty immutable list
		// instead of an error.
		if (! isDirectoryExists()) {
			if (isShouldExist()) {
				throw new IOException("File " + file + " does not exist or is not a directory.");
			} else {
				if (Util.isDebugUniversal()) {
					Util.logUni("path not found");
				}
				entries = Collections.emptyList();
				return;
			}
		}

		// listFiles returns null on an I/O failure even when the directory exists; that case
		// becomes an IOException here.
		File[] files = file.listFiles();
		if (files == null) {
			throw new IOException("Cannot list directory " + file + ".");
		}

		if (Util.isDebugUniversal()) {
			Util.logUni("caching found files: " + files.length);
		}
		List<X509CRLEntry> result = new LinkedList<X509CRLEntry>();
		// Inside this loop, file is each child and hides the field of the same name. Every child
		// is wrapped, and one whose CRL fails to load throws out of load.
		for (File file : files) {
			result.add(new X509CRLEntry(file));
		}

		// Assigned only after all children are wrapped, so a failed reload keeps the previous
		// list.
		this.entries = result;
	}

	/**
	 * Returns {@link List} of {@link X509CRLEntry} of the directory, reloading it if modified.
	 */
	private synchronized List<X509CRLEntry> getEntries() throws CertificateException, IOException, CRLException {
		// Synchronized so that concurrent callers cannot rebuild the list at once; the cached list
		// itself is returned.
		if (isModified()) {
			load();
		}
		return entries;
	}

	/**
	 * Retrieves all X509CRLs from the directory.
	 */
	public List<X509CRL> getCRLs() throws CertificateException, IOException, CRLException {
		List<X509CRL> result = new LinkedList<X509CRL>();

		// An entry whose file has disappeared gives a null CRL and is skipped.
		for (X509CRLEntry x509crlEntry : getEntries()) {
			X509CRL crl = x509crlEntry.getCRL();
			if (crl != null) {
				if (Util.isDebugUniversal()) {
					Util.debug(crl);
				}
				result.add(crl);
			}
		}

		return result;
	}

	/**
	 * Retrieves X509CRLs from the directory matching the selector; all of them if the selector is null.
	 */
	public List<X509CRL> getCRLs(CRLSelector crlselector) throws CertificateException, CRLException, IOException {
		if (crlselector == null) {
			return getCRLs();
		}
		List<X509CRL> result = new LinkedList<X509CRL>();
		for (X509CRLEntry x509crlEntry : getEntries()) {
			X509CRL crl = x509crlEntry.getCRL();
			if (crl != null) {
				if (Util.isDebugUniversal()) {
					Util.debug(crl);
				}
				boolean match = crlselector.match(crl);
				if (Util.isDebugUniversal()) {
					Util.logUni("selector match: " + match);
				}
				if (match) {
					result.add(crl);
				}
			}
		}
		return result;
	}

}

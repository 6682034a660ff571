/*
 * Caches the CRL read from one file. getCRL rereads it whenever the inherited isModified check
 * reports true, and returns null once the file no longer exists, which the directory lookups skip.
 */
package by.peltelin.crypto.pkcs11.provider.universal;

import by.peltelin.crypto.pkcs11.provider.Util;

import java.io.File;
import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;

/**
 * Represents one cached file item on disk
 */
class X509CRLEntry extends FileEntry {

	private X509CRL crl;

	public X509CRLEntry(File file) throws IOException, CertificateException, CRLException {
		super(file, true);
		load();
	}

	public X509CRL getCRL() throws CertificateException, IOException, CRLException {
		if (isModified()) {
			load();
		}
		return crl;
	}

	/**
	 * Clearing to null instead of keeping the old CRL stops a deleted file's CRL from being
	 * served.
	 */
	private void load() throws CertificateException, CRLException, IOException {
		if (!isFileExists()) {
			crl = null;
			return;
		}

		if (Util.isDebugUniversal()) {
			Util.logUni("loading CRL from: " + file.getAbsolutePath());
		}

        crl = Utils.loadCRL(file);
	}

}

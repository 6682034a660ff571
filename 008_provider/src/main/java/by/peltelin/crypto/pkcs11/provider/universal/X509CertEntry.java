/*
 * Caches the certificate read from one file. getCertificate rereads it whenever the inherited
 * isModified check reports true, and yields null once the file is gone.
 */
package by.peltelin.crypto.pkcs11.provider.universal;

import by.peltelin.crypto.pkcs11.provider.Util;

import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Represents one cached file on disk
 */
class X509CertEntry extends FileEntry {

	private X509Certificate cert;

	public X509CertEntry(File file) throws IOException, CertificateException {
		super(file, true);
		load();
	}

	public X509Certificate getCertificate() throws CertificateException, IOException {
		if (isModified()) {
			load();
		}
		return cert;
	}

	private void load() throws CertificateException, IOException {
		// Dropping the old certificate when the file disappears keeps a deleted certificate out of
		// directory lookups.
		if (!isFileExists()) {
			cert = null;
			return;
		}

		if (Util.isDebugUniversal()) {
			Util.logUni("loading cert from: " + file.getAbsolutePath());
		}

		cert = Utils.loadCertificate(file);
	}

}

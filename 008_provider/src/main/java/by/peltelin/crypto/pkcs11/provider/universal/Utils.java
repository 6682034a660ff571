/*
 * Finds folders of the personal PKI store under the user's home directory and reads single X.509
 * certificates and CRLs from files. Each loader parses one object with the JDK X.509
 * CertificateFactory and closes the stream in finally, so a parse failure still closes the file.
 */
package by.peltelin.crypto.pkcs11.provider.universal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.ProviderException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

/**
 * Folders and files of the personal PKI store under ~/.avpki.
 */
public class Utils {

	private Utils() {
	}

	/**
	 * The folder &lt;user.home&gt;/.avpki/&lt;dir&gt;, created with any missing levels; "Root/certs"
	 * gives &lt;user.home&gt;/.avpki/Root/certs.
	 */
	public static File getAvPKIDir(String dir) {
		File result = new File(new File(System.getProperty("user.home"), ".avpki"), dir);
		// mkdirs returns false when the folder already exists, so success is judged by isDirectory
		// instead. A regular file at that path also fails here.
		result.mkdirs();
		if (!result.isDirectory()) {
			throw new ProviderException("Failed to create directory: " + result + ".");
		}
		return result;
	}

	static X509Certificate loadCertificate(File file) throws CertificateException, IOException {
		InputStream in = new FileInputStream(file);
		try {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		} finally {
			in.close();
		}
	}

	static X509CRL loadCRL(File file) throws CertificateException, IOException, CRLException {
		InputStream in = new FileInputStream(file);
		try {
			return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
		} finally {
			in.close();
		}
	}
}

/*
 * Turns the two directory paths into File objects once, in the constructor. Each engine call then
 * lists one directory, sorts its files, and passes each file to a fresh X.509 CertificateFactory,
 * keeping what the selector matches. A null selector keeps everything. Read and parse failures of
 * either kind all reach the caller as CertStoreException.
 */
package by.peltelin.certstore.dir;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CRL;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CRLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * CertStore "AvDir": reads every file of the certificates directory as certificates (DER or PEM)
 * and every file of the CRL directory as CRLs, anew on each call, so files added after the store
 * was opened are found. A missing directory holds nothing; a file that does not parse fails the
 * call.
 */
public class DirectoryCertStore extends CertStoreSpi {

    private final File certsDir;
    private final File crlsDir;

    public DirectoryCertStore(CertStoreParameters params) throws InvalidAlgorithmParameterException {
        super(params);
        // Any other parameter type, null included, is rejected; a null shows up as "null" in the
        // message.
        if (!(params instanceof DirectoryCertStoreParameters)) {
            throw new InvalidAlgorithmParameterException("DirectoryCertStoreParameters expected, got " + params);
        }
        DirectoryCertStoreParameters dirParams = (DirectoryCertStoreParameters) params;
        certsDir = new File(dirParams.getCertsPath());
        crlsDir = new File(dirParams.getCrlsPath());
    }

    public Collection<? extends Certificate> engineGetCertificates(CertSelector selector) throws CertStoreException {
        List<Certificate> result = new ArrayList<Certificate>();
        try {
            // A new factory is obtained on each call, so no factory is shared between calls.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (File file : listFiles(certsDir)) {
                InputStream in = new FileInputStream(file);
                try {
                    // One file may hold several certificates, such as a PEM file with three
                    // blocks; each one is tested against the selector on its own.
                    for (Certificate cert : cf.generateCertificates(in)) {
                        if (selector == null || selector.match(cert)) {
                            result.add(cert);
                        }
                    }
                } finally {
                    // The stream is closed even when parsing throws, before the exception turns
                    // into a CertStoreException.
                    in.close();
                }
            }
        } catch (CertificateException e) {
            throw new CertStoreException(e);
        } catch (IOException e) {
            throw new CertStoreException(e);
        }
        return result;
    }

    public Collection<? extends CRL> engineGetCRLs(CRLSelector selector) throws CertStoreException {
        List<CRL> result = new ArrayList<CRL>();
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (File file : listFiles(crlsDir)) {
                InputStream in = new FileInputStream(file);
                try {
                    // Same as for certificates: every CRL in the file is tested against the
                    // selector separately.
                    for (CRL crl : cf.generateCRLs(in)) {
                        if (selector == null || selector.match(crl)) {
                            result.add(crl);
                        }
                    }
                } finally {
                    in.close();
                }
            }
        } catch (CertificateException e) {
            throw new CertStoreException(e);
        } catch (CRLException e) {
            throw new CertStoreException(e);
        } catch (IOException e) {
            throw new CertStoreException(e);
        }
        return result;
    }

    private static List<File> listFiles(File dir) {
        List<File> files = new ArrayList<File>();
        // listFiles returns null for a path that is missing or is not a directory, which yields an
        // empty list and so an empty result.
        File[] entries = dir.listFiles();
        if (entries != null) {
            // Sorting by path makes the result order repeatable; for example, "a.crl" is read
            // before "b.crl".
            Arrays.sort(entries);
            for (File entry : entries) {
                // Subdirectories are skipped and not searched.
                if (entry.isFile()) {
                    files.add(entry);
                }
            }
        }
        return files;
    }
}

/*
 * Serves certificates as a CertStore from one of two sources, chosen once at construction by the
 * platform flag. On Windows a native library is loaded, and each query calls native code to fill a
 * fresh set, which is then filtered here with the selector. On other platforms a certificate
 * directory is read at construction and queried with the selector on each call. CRL queries return
 * an empty list on both platforms. The two parsing helpers turn encoded bytes into certificates or
 * CRLs and never throw.
 */
package by.peltelin.crypto.pkcs11.provider.universal;

import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.util.NativeLibraryLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.ProviderException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AvOtherCertStore extends CertStoreSpi {

    /**
     * Chooses the certificate source for the life of this instance: native calls when true, the
     * directory entry when false.
     */
    private final boolean win;

    /**
     * Assigned only on the non-Windows path, so it stays null on Windows; engineGetCertificates
     * reads it only when win is false.
     */
    private X509CertDirEntry certsDir;

    /**
     * Created lazily by the first call to either parsing helper, then shared by both helpers for
     * later calls.
     */
    private CertificateFactory cf;

    public AvOtherCertStore(CertStoreParameters params) throws InvalidAlgorithmParameterException {
        super(params);
        if (Util.isDebugUniversal()) {
            Util.logUni(Util.getClassName(this) + ".new(" + params + ")");
        }
        try {

            NativeLibraryLoader nll = NativeLibraryLoader.getInstance("avjceprov");
            win = nll.isWin();
            if (win) {
                nll.loadLibrary("AvUniversalJNI");
            } else {
                load();
            }
        } catch (IOException e) {
            // Checked exceptions are wrapped in the unchecked ProviderException because the
            // constructor's throws clause lists only InvalidAlgorithmParameterException.
            throw new ProviderException(e.getMessage(), e);
        } catch (CertificateException e) {
            throw new ProviderException(e.getMessage(), e);
        } catch (CRLException e) {
            throw new ProviderException(e.getMessage(), e);
        }
    }

    private void load() throws CertificateException, CRLException, IOException {
        certsDir = new X509CertDirEntry(Utils.getAvPKIDir("Other/certs"), false);
    }

    /**
     * Adds the certificates found by native code to the given set; the set is created by the
     * caller, so each query starts from an empty set.
     */
    private native void loadMSCertificates(Set<X509Certificate> resultCollection) throws CertStoreException;

    private native void loadMSCRLs(Set<X509CRL> result) throws CertStoreException;

    /**
     * Parses every certificate encoded in the bytes and appends them to the collection; on any
     * failure nothing is appended, and the error is printed only when universal debugging is on.
     */
    private void generateCertificate(byte[] cert, Collection<Certificate> certCollection) {
        try {
            if (cf == null) {
                cf = CertificateFactory.getInstance("X.509");
            }

            Collection<? extends Certificate> c = cf.generateCertificates(new ByteArrayInputStream(cert));

            if (Util.isDebugUniversal()) {
                for (Certificate entry : c) {
                    Util.debug((X509Certificate) entry);
                }
            }

            // Reached only after parsing fully succeeded, so malformed input leaves the collection
            // unchanged rather than partly filled.
            certCollection.addAll(c);

        } catch (CertificateException e) {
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
     * Works like generateCertificate, but decodes CRLs from the bytes and appends them to the CRL
     * collection.
     */
    private void generateCRL(byte[] crl, Collection<CRL> crlCollection) {
        try {
            if (cf == null) {
                cf = CertificateFactory.getInstance("X.509");
            }

            Collection<? extends CRL> c = cf.generateCRLs(new ByteArrayInputStream(crl));

            if (Util.isDebugUniversal()) {
                for (CRL entry : c) {
                    Util.debug((X509CRL) entry);
                }
            }

            crlCollection.addAll(c);

        } catch (CertificateException e) {
            if (Util.isDebugUniversal()) {
                Util.logUni("crl parse error");
                e.printStackTrace();
            }
        } catch (Throwable t) {
            if (Util.isDebugUniversal()) {
                Util.logUni("unexpected error");
                t.printStackTrace();
            }
        }
    }

    @Override
    public Collection<? extends Certificate> engineGetCertificates(CertSelector selector) throws CertStoreException {
        if (Util.isDebugUniversal()) {
            Util.logUni(Util.getClassName(this) + ".engineGetCertificates(" + Util.getClassName(selector) + ")");
        }

        if (win) {
            Set<X509Certificate> result = new HashSet<>();

            loadMSCertificates(result);

            if (Util.isDebugUniversal()) {
                Util.logUni(getClass().getName() + ".engineGetCertificates(" + Util.getClassName(selector) + "): loaded entries count: " + result.size());
            }

            if (Util.isDebugUniversal()) {
                Util.logUni("apply selector: " + Util.toString(selector));
            }

            // A null selector keeps every loaded certificate.
            if (selector != null) {
                Iterator<X509Certificate> iterator = result.iterator();
                while (iterator.hasNext()) {
                    X509Certificate next = iterator.next();
                    if (Util.isDebugUniversal()) {
                        Util.debug(next);
                    }
                    boolean match = selector.match(next);
                    if (Util.isDebugUniversal()) {
                        Util.logUni("selector match: " + match);
                    }
                    if (!match) {
                        // Removing through the iterator is needed here; calling remove on the set
                        // while looping would raise ConcurrentModificationException.
                        iterator.remove();
                    }
                }
            }

            if (Util.isDebugUniversal()) {
                Util.logUni(Util.getClassName(this) + ".engineGetCertificates(), result: " + result.size());
            }

            return result;
        } else {

            if (Util.isDebugUniversal()) {
                Util.logUni("selector: " + X509CertSelector.toString(selector));
            }

            Set<X509Certificate> result = new HashSet<>();
            try {
                // Selection is done by the directory entry itself; copying into a HashSet
                // collapses certificates that are equal.
                result.addAll(certsDir.getCertificates(selector));
            } catch (CertificateException e) {
                throw new CertStoreException(e.getMessage(), e);
            } catch (IOException e) {
                throw new CertStoreException(e.getMessage(), e);
            }

            if (Util.isDebugUniversal()) {
                Util.logUni(Util.getClassName(this) + ".engineGetCertificates(), result: " + result.size());
            }
            return result;
        }
    }

    @Override
    public Collection<? extends CRL> engineGetCRLs(CRLSelector selector) throws CertStoreException {
        if (Util.isDebugUniversal()) {
            Util.logUni(Util.getClassName(this) + ".engineGetCRLs(" + Util.getClassName(selector) + ")");
        }

        // No CRLs are served on either platform, and the selector is ignored, so callers always
        // get an empty, immutable list.
        return Collections.emptyList();
    }
}

package by.peltelin.crypto.conscrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the native provider's built-in set of CA certificates and CRLs (which cannot be had
 * here): the certificates and CRLs (DER or PEM) in the folder named by the system property
 * {@value #CA_DIR_PROPERTY}. Without the property the set is empty.
 */
public final class StaticCACertStore {

    public static final String CA_DIR_PROPERTY = "by.peltelin.crypto.conscrypt.caDir";

    private static StaticCACertStore instance;

    private final String dir;
    private final List<Object> entries = new ArrayList<Object>();

    private StaticCACertStore(String dir) {
        this.dir = dir;
        File[] files = dir == null ? null : new File(dir).listFiles(File::isFile);
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            entries.addAll(read(file));
        }
    }

    /**
     * @return the set of the folder the property names now; it is read again when the property
     *         has changed
     */
    public static synchronized StaticCACertStore getInstance() {
        String dir = System.getProperty(CA_DIR_PROPERTY);
        if (instance == null || (dir == null ? instance.dir != null : !dir.equals(instance.dir))) {
            instance = new StaticCACertStore(dir);
        }
        return instance;
    }

    /** Certificates first, then CRLs; a file that holds neither gives nothing. */
    private static Collection<?> read(File file) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            try (InputStream in = new FileInputStream(file)) {
                Collection<?> certs = cf.generateCertificates(in);
                if (!certs.isEmpty()) {
                    return certs;
                }
            } catch (GeneralSecurityException e) {
                // not a certificate file
            }
            try (InputStream in = new FileInputStream(file)) {
                return cf.generateCRLs(in);
            }
        } catch (GeneralSecurityException | IOException e) {
            return new ArrayList<Object>();
        }
    }

    /** @return the self-signed certificates of the set */
    List<X509Certificate> getRootCertificates() {
        List<X509Certificate> roots = new ArrayList<X509Certificate>();
        for (Object entry : entries) {
            if (entry instanceof X509Certificate) {
                X509Certificate cert = (X509Certificate) entry;
                try {
                    if (cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                        cert.verify(cert.getPublicKey());
                        roots.add(cert);
                    }
                } catch (GeneralSecurityException e) {
                    // same names, but not signed by its own key
                }
            }
        }
        return roots;
    }

    /** @return a Collection CertStore of all the certificates and CRLs */
    public CertStore getCertStore() {
        try {
            return CertStore.getInstance("Collection", new CollectionCertStoreParameters(entries));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}

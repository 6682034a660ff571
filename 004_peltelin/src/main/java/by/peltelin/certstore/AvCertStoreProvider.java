package by.peltelin.certstore;

import java.security.Provider;

/**
 * Provider of the directory certificate store: CertStore "AvDir" over
 * {@link by.peltelin.certstore.dir.DirectoryCertStoreParameters}.
 */
public class AvCertStoreProvider extends Provider {

    private static final long serialVersionUID = 2604388455614315470L;

    public AvCertStoreProvider() {
        super("AvCertStore", "1.0", "Directory certificate and CRL store (CertStore AvDir)");
        put("CertStore.AvDir", "by.peltelin.certstore.dir.DirectoryCertStore");
    }
}

package by.peltelin.certstore.dir;

import by.peltelin.crypto.cert.storage.CertAndCRLStorageConfig;

import java.io.File;
import java.security.cert.CertStoreParameters;

/**
 * Parameters of the "AvDir" store: a directory of certificate files and a directory of CRL files.
 * A store path names the directory that holds both as its "certs" and "crls" subdirectories.
 */
public class DirectoryCertStoreParameters implements CertStoreParameters {

    private static final String CERTS_DIR_NAME = "certs";
    private static final String CRLS_DIR_NAME = "crls";

    private String storePath;
    private String certsPath;
    private String crlsPath;

    /**
     * The store path comes from the configuration (property by.peltelin.crypto.storage).
     */
    public DirectoryCertStoreParameters() {
        this(CertAndCRLStorageConfig.getInstance().getStoragePath());
    }

    public DirectoryCertStoreParameters(String storePath) {
        this.storePath = storePath;
        this.certsPath = new File(storePath, CERTS_DIR_NAME).getPath();
        this.crlsPath = new File(storePath, CRLS_DIR_NAME).getPath();
    }

    /**
     * Separate directories; the store path stays null.
     */
    public DirectoryCertStoreParameters(String certsPath, String crlsPath) {
        this.certsPath = certsPath;
        this.crlsPath = crlsPath;
    }

    public String getStorePath() {
        return storePath;
    }

    public String getCertsPath() {
        return certsPath;
    }

    public String getCrlsPath() {
        return crlsPath;
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString(), e);
        }
    }
}

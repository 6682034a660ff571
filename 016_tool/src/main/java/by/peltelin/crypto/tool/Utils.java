package by.peltelin.crypto.tool;

import java.security.cert.X509Certificate;

public class Utils {
    private Utils() {
    }

    /**
     * Compares only the issuer and subject names; the signature is never checked.
     */
    public static boolean isSelfSignedCert(X509Certificate cert) {
        return cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal());
    }

    public static boolean isCACert(X509Certificate cert) {
        // -1 means no CA; 0 and above is the path length of a CA certificate
        int basicConstraints = cert.getBasicConstraints();
        return basicConstraints >= 0;
    }
}

/*
 * Static certificate helpers used by Pkcs7Storage to classify certificates, plus a helper that
 * builds a hexadecimal alias from the subject key identifier.
 */
package by.peltelin.crypto.tool;

import by.peltelin.crypto.util.ByteArrayUtil;
import by.peltelin.crypto.util.ExtensionValueParser;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;

public class SCUtils {

    /**
     * The private constructor keeps this static-only class from being instantiated.
     */
    private SCUtils() {}

    public static boolean isSelfSignedCert(X509Certificate cert) {
        // Only the issuer and subject distinguished names are compared; the signature is not
        // checked.
        return cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal());
    }

    public static boolean isCACert(X509Certificate cert) {
        boolean isCACert = false;
        int basicConstraints = cert.getBasicConstraints();

        // -1 means not a CA; any other value is the CA's path length constraint
        if (basicConstraints >= 0)
            isCACert = true;

        return isCACert;
    }

    /**
     * Get certificate alias only from SubjectKeyIdentifier extension.
     */
    public static String getAlias(X509Certificate cert) throws CertificateParsingException {

        byte[] subjectKeyIdentifier = ExtensionValueParser.parseSubjectKeyIdentifierExtension(cert);

        // A null identifier is rejected with the unchecked AvSCImportException rather than
        // returned.
        if (subjectKeyIdentifier == null) {
            throw new AvSCImportException("Certificate subject key identifier is null.");
        }

        return ByteArrayUtil.toHexString(subjectKeyIdentifier);
    }



}

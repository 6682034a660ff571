package by.peltelin.crypto.util;

import java.io.IOException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;

import sun.security.util.DerValue;
import sun.security.x509.PKIXExtensions;

/**
 * Reads extension values out of certificates.
 */
public class ExtensionValueParser {

    private ExtensionValueParser() {
    }

    /**
     * The key identifier of the subject key identifier extension, or null when the certificate
     * has none.
     */
    public static byte[] parseSubjectKeyIdentifierExtension(X509Certificate cert) throws CertificateParsingException {
        byte[] extensionValue = cert.getExtensionValue(PKIXExtensions.SubjectKey_Id.toString());
        if (extensionValue == null) {
            return null;
        }
        try {
            // the OCTET STRING of the extension wraps KeyIdentifier ::= OCTET STRING
            return new DerValue(new DerValue(extensionValue).getOctetString()).getOctetString();
        } catch (IOException e) {
            throw new CertificateParsingException("Bad subject key identifier extension", e);
        }
    }
}

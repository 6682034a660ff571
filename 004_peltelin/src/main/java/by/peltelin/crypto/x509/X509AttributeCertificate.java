package by.peltelin.crypto.x509;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;

/**
 * An X.509 attribute certificate as the certificate verifier sees it: its validity period.
 * Implemented by the conscrypt attribute certificate.
 */
public interface X509AttributeCertificate {

    /**
     * Checks that the given date lies within the validity period.
     */
    void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException;

    Date getNotBefore();
}

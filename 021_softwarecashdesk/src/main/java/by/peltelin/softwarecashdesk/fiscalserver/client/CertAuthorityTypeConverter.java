package by.peltelin.softwarecashdesk.fiscalserver.client;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * {@link CertAuthorityTypeConverter} defines functions required for converting java standard x509 certificate
 * and crl objects to customized ones using them for further work and to close such objects
 * if they are no longer used.
 */
interface CertAuthorityTypeConverter {

    /**
     * Method converts java standard x509 certificate object to customized one.
     *
     * @param certificates list of java sandard x509 certificates
     * @return list of customized x509 certificates
     */
    List<X509Certificate> convertCertificates(List<X509Certificate> certificates);

    /**
     * Method converts java standard x509 CRL object to customized one.
     *
     * @param crls list of java sandard x509 CRLs
     * @return list of customized x509 CRLs
     */
    List<X509CRL> convertCrls(List<X509CRL> crls);

    /**
     * Method frees native resources.
     *
     * @param object object whose resources should be released
     */
    void close(X509CRL object);
}

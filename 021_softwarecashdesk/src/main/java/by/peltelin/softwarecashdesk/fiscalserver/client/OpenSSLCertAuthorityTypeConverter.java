/*
 * Converts standard X509 certificates and CRLs into OpenSSL-backed holders and releases the native
 * resources of CRLs on request. Conversion builds a new list of the same size and order; native
 * CRLs, and certificates that cannot be encoded, are kept as the same objects.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client;

import by.peltelin.crypto.conscrypt.OpenSSLCRLHolder;
import by.peltelin.crypto.conscrypt.OpenSSLX509CRL;
import by.peltelin.crypto.conscrypt.OpenSSLX509CertificateHolder;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link CertAuthorityTypeConverter} implementation. Defines functions required
 * for converting java standard x509 certificate and crl objects to customized ones
 * using them for further work and to close such objects if they are no longer used.
 */
class OpenSSLCertAuthorityTypeConverter implements CertAuthorityTypeConverter {

    @Override
    public List<X509Certificate> convertCertificates(List<X509Certificate> certificates) {

        // A null list maps to null, which callers keep as a null store.
        if (certificates == null) {
            return null;
        } else {
            List<X509Certificate> openSSLX509Certificates = new ArrayList<>(certificates.size());
            for (X509Certificate certificate : certificates) {
                try {
                    openSSLX509Certificates.add(OpenSSLX509CertificateHolder.getCertificateHolder(certificate));
                } catch (CertificateEncodingException e) {
                    // An encoding failure keeps the original certificate, so one bad entry is not
                    // dropped from the list.
                    openSSLX509Certificates.add(certificate);
                }
            }

            return openSSLX509Certificates;
        }
    }

    @Override
    public List<X509CRL> convertCrls(List<X509CRL> crls) {
        if (crls == null) {
            return null;
        } else {
            List<X509CRL> openSSLX509CRLs = new ArrayList<>(crls.size());
            for (X509CRL crl : crls) {
                // Passing native CRLs through unchanged lets a caller that compares by identity
                // recognise one CRL in two lists.
                if (crl instanceof OpenSSLX509CRL) {
                    openSSLX509CRLs.add(crl);
                } else {
                    openSSLX509CRLs.add(OpenSSLCRLHolder.getCRLHolder(crl));
                }
            }

            return openSSLX509CRLs;
        }
    }

    @Override
    public void close(X509CRL object) {
        // Anything not an OpenSSL CRL has nothing to release and is ignored; exceptions from close
        // are swallowed so a release loop continues.
        if (object instanceof OpenSSLX509CRL) {
            try {
                ((OpenSSLX509CRL) object).close();
            } catch (Exception ignored) {
            }
        }
    }
}

/*
 * One bundle of roots, intermediates and CRLs per check; it is closeable, so the caller releases
 * it after use.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

public interface CertVerificationResources extends AutoCloseable {
    List<X509Certificate> getRootCertList();

    List<X509Certificate> getIntermediateCertList();

    List<X509CRL> getCrlList();
}

/*
 * Returns the three lists given at construction unchanged, and any of them may be null, which
 * callers handle as empty. close does nothing, so the object can sit in try-with-resources without
 * disposing of lists owned elsewhere.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Имитирует закрываемый интерфейс CertVerificationResources, но само непосредственное закрытие ресурсов не делает
 */
class NotCloseableCertVerificationResources implements CertVerificationResources{

    private List<X509Certificate> rootCerts;
    private List<X509Certificate> intermediateCerts;
    private List<X509CRL> crls;

    /**
     * Stores the references without copying, so later changes to the caller's lists show through
     * the getters.
     */
    public NotCloseableCertVerificationResources(List<X509Certificate> rootCerts,
                                                 List<X509Certificate> intermediateCerts, List<X509CRL> crls) {
        this.rootCerts = rootCerts;
        this.intermediateCerts = intermediateCerts;
        this.crls = crls;
    }

    @Override
    public void close() throws Exception {
        //nop
    }

    @Override
    public List<X509Certificate> getRootCertList() {
        return rootCerts;
    }

    @Override
    public List<X509Certificate> getIntermediateCertList() {
        return intermediateCerts;
    }

    @Override
    public List<X509CRL> getCrlList() {
        return crls;
    }
}

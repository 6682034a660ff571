package by.peltelin.certstore;

import by.peltelin.crypto.x509.X509AttributeCertificate;

/**
 * The JDK certificate selector that can also carry an attribute certificate as the target of a
 * path, for builders that handle attribute certificates ("PKIXAttr").
 */
public class X509CertSelector extends java.security.cert.X509CertSelector {

    private X509AttributeCertificate attributeCertificate;

    public X509AttributeCertificate getAttributeCertificate() {
        return attributeCertificate;
    }

    public void setAttributeCertificate(X509AttributeCertificate attributeCertificate) {
        this.attributeCertificate = attributeCertificate;
    }
}

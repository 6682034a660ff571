package by.peltelin.crypto.conscrypt.cert.verify;

import by.peltelin.crypto.conscrypt.x509.x509at.X509AttributeCertificate;

import java.security.cert.CertSelector;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Target selector for attribute certificate paths. It matches the certificate that issued the
 * attribute certificate: its subject is the issuer name, it is valid at the date when one is set,
 * and its key verifies the attribute certificate's signature.
 */
public class X509CertSelector implements CertSelector {

    private X509AttributeCertificate attributeCertificate;
    private Date certificateValid;

    public X509AttributeCertificate getAttributeCertificate() {
        return attributeCertificate;
    }

    public void setAttributeCertificate(X509AttributeCertificate attributeCertificate) {
        this.attributeCertificate = attributeCertificate;
    }

    public void setCertificateValid(Date certificateValid) {
        this.certificateValid = certificateValid == null ? null : (Date) certificateValid.clone();
    }

    @Override
    public boolean match(Certificate cert) {
        if (!(cert instanceof X509Certificate) || attributeCertificate == null) {
            return false;
        }
        X509Certificate issuer = (X509Certificate) cert;
        if (!issuer.getSubjectX500Principal().equals(attributeCertificate.getIssuerDN())) {
            return false;
        }
        try {
            if (certificateValid != null) {
                issuer.checkValidity(certificateValid);
            }
            attributeCertificate.verify(issuer.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }
}

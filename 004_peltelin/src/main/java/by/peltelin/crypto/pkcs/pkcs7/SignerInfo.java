package by.peltelin.crypto.pkcs.pkcs7;

import by.peltelin.crypto.pkcs.pkcs9.PKCS9Attributes;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.X509Certificate;

import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;

/**
 * One signer of a {@link PKCS7}.
 */
public class SignerInfo {

    private final sun.security.pkcs.SignerInfo signerInfo;

    SignerInfo(sun.security.pkcs.SignerInfo signerInfo) {
        this.signerInfo = signerInfo;
    }

    public AlgorithmId getDigestAlgorithmId() {
        return signerInfo.getDigestAlgorithmId();
    }

    /**
     * The signed attributes, or null when the signer has none.
     */
    public PKCS9Attributes getAuthenticatedAttributes() throws IOException {
        sun.security.pkcs.PKCS9Attributes attributes = signerInfo.getAuthenticatedAttributes();
        if (attributes == null) {
            return null;
        }
        return new PKCS9Attributes(attributes.getDerEncoding());
    }

    public BigInteger getCertificateSerialNumber() {
        return signerInfo.getCertificateSerialNumber();
    }

    public X500Name getIssuerName() {
        return signerInfo.getIssuerName();
    }

    /**
     * The signer's certificate among those the PKCS#7 carries, or null.
     */
    public X509Certificate getCertificate(PKCS7 pkcs7) throws IOException {
        return signerInfo.getCertificate(pkcs7.getPkcs7());
    }
}

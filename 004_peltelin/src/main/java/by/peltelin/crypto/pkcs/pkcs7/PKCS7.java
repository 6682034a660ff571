package by.peltelin.crypto.pkcs.pkcs7;

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

import sun.security.pkcs.ContentInfo;
import sun.security.x509.AlgorithmId;

/**
 * A parsed PKCS#7 / CMS SignedData, for instance a time-stamp token. Parsing and signature
 * verification are the JDK's; signer infos come with their attributes as
 * {@link by.peltelin.crypto.pkcs.pkcs9.PKCS9Attributes}.
 */
public class PKCS7 {

    private final sun.security.pkcs.PKCS7 pkcs7;

    public PKCS7(byte[] encoded) throws IOException {
        this.pkcs7 = new sun.security.pkcs.PKCS7(encoded);
    }

    sun.security.pkcs.PKCS7 getPkcs7() {
        return pkcs7;
    }

    public BigInteger getVersion() {
        return pkcs7.getVersion();
    }

    public AlgorithmId[] getDigestAlgorithmIds() {
        return pkcs7.getDigestAlgorithmIds();
    }

    public ContentInfo getContentInfo() {
        return pkcs7.getContentInfo();
    }

    public X509Certificate[] getCertificates() {
        return pkcs7.getCertificates();
    }

    public SignerInfo[] getSignerInfos() {
        return wrap(pkcs7.getSignerInfos());
    }

    /**
     * Verifies every signer over the content carried inside.
     *
     * @return the signers that verified, or null if none did
     */
    public SignerInfo[] verify() throws NoSuchAlgorithmException, SignatureException {
        return wrap(pkcs7.verify());
    }

    private static SignerInfo[] wrap(sun.security.pkcs.SignerInfo[] infos) {
        if (infos == null) {
            return null;
        }
        SignerInfo[] result = new SignerInfo[infos.length];
        for (int i = 0; i < infos.length; i++) {
            result[i] = new SignerInfo(infos[i]);
        }
        return result;
    }
}

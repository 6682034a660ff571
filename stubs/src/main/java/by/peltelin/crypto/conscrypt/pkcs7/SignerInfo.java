package by.peltelin.crypto.conscrypt.pkcs7;

import by.peltelin.crypto.conscrypt.NativeCrypto;
import by.peltelin.crypto.conscrypt.ref.OpenSSLContext;

import java.security.SignatureException;
import java.security.cert.X509Certificate;

/**
 * Stand-in for the native library's PKCS7 signer info (which cannot be had here): a NativeCrypto
 * signer context with the checks of its signature.
 */
public class SignerInfo implements OpenSSLContext {

    private long ctx;
    /** A prehashed digest to be signed in. None is set here: no signer holds a private key. */
    private byte[] digest;
    private X509Certificate issuerCert;

    public SignerInfo(long ctx) {
        this.ctx = ctx;
    }

    @Override
    public long getContext() {
        return ctx;
    }

    @Override
    public void dummyTouch() {
        ctx = NativeCrypto.DUMMY_touch(ctx);
    }

    public byte[] getDigest() {
        return digest;
    }

    /**
     * Sets the certificate whose key checks this signer's signature; without one it is looked up
     * among the message's certificates.
     */
    public void setIssuerCert(X509Certificate issuerCert) {
        this.issuerCert = issuerCert;
    }

    private X509Certificate signerCert(PKCS7 pkcs7) throws PKCS7Exception {
        X509Certificate cert = issuerCert != null ? issuerCert : pkcs7.getCertificate(this);
        if (cert == null) {
            throw new PKCS7Exception("Signer certificate not found");
        }
        return cert;
    }

    /**
     * Checks the signature over the data, or over the message's own content when data is null.
     *
     * @return this signer when the signature holds, null otherwise
     */
    public SignerInfo verify(PKCS7 pkcs7, byte[] data) throws PKCS7Exception, SignatureException {
        byte[] content = data != null ? data : pkcs7.getContentInfo() == null ? null : pkcs7.getContentInfo().getContent();
        if (content == null) {
            throw new PKCS7Exception("No content to verify");
        }
        return NativeCrypto.PKCS7_signatureVerify(ctx, signerCert(pkcs7), content, true) ? this : null;
    }

    /**
     * Checks the signature over the signed attributes without comparing their digest with any
     * content, as for a detached signature whose data is not at hand.
     *
     * @return this signer when the signature holds, null otherwise
     */
    public SignerInfo verifyWithoutHashComparing(PKCS7 pkcs7) throws PKCS7Exception {
        try {
            byte[] content = pkcs7.getContentInfo() == null ? null : pkcs7.getContentInfo().getContent();
            return NativeCrypto.PKCS7_signatureVerify(ctx, signerCert(pkcs7), content, false) ? this : null;
        } catch (SignatureException e) {
            throw new PKCS7Exception(e.getMessage());
        }
    }
}

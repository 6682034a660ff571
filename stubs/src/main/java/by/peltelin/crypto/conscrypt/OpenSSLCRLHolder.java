package by.peltelin.crypto.conscrypt;

import by.peltelin.crypto.conscrypt.ref.OpenSSLContext;
import by.peltelin.crypto.conscrypt.ref.OpenSSLNativeResourceFinalizer;
import by.peltelin.crypto.conscrypt.ref.OpenSSLNativeResourceReaper;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Stand-in for the native library's X.509 CRL over a native context (which cannot be had here):
 * the context is a NativeCrypto handle to a JDK CRL, which this class serves. An owned context is
 * freed once the holder is unreachable.
 */
public class OpenSSLCRLHolder extends X509CRL implements OpenSSLContext {

    private long ctx;
    private final X509CRL crl;
    private final OpenSSLNativeResourceFinalizer fin;

    public OpenSSLCRLHolder(long ctx, boolean owns) {
        OpenSSLNativeResourceReaper.reap();
        this.ctx = ctx;
        this.crl = NativeCrypto.get(ctx, X509CRL.class);
        this.fin = owns ? new Finalizer(this) : null;
    }

    private static class Finalizer extends OpenSSLNativeResourceFinalizer {
        Finalizer(OpenSSLCRLHolder referent) {
            super(referent);
        }

        @Override
        public void resourceFree(long context) {
            NativeCrypto.free(context);
        }
    }

    /**
     * @throws IllegalArgumentException if the CRL cannot be encoded
     */
    public static OpenSSLCRLHolder getCRLHolder(X509CRL crl) {
        if (crl instanceof OpenSSLCRLHolder) {
            return (OpenSSLCRLHolder) crl;
        }
        try {
            return new OpenSSLCRLHolder(NativeCrypto.d2i_X509_CRL(crl.getEncoded()), true);
        } catch (CRLException e) {
            throw new IllegalArgumentException("Cannot encode CRL", e);
        }
    }

    /** Frees an owned context now. */
    void free() {
        if (fin != null) {
            fin.clearFinalizer();
            NativeCrypto.free(ctx);
        }
    }

    @Override
    public long getContext() {
        return ctx;
    }

    @Override
    public void dummyTouch() {
        ctx = NativeCrypto.DUMMY_touch(ctx);
    }

    @Override
    public byte[] getEncoded() throws CRLException {
        return crl.getEncoded();
    }

    @Override
    public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException {
        crl.verify(key);
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws CRLException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        crl.verify(key, sigProvider);
    }

    @Override
    public void verify(PublicKey key, Provider sigProvider) throws CRLException, NoSuchAlgorithmException,
            InvalidKeyException, SignatureException {
        crl.verify(key, sigProvider);
    }

    @Override
    public int getVersion() {
        return crl.getVersion();
    }

    @Override
    public Principal getIssuerDN() {
        return crl.getIssuerDN();
    }

    @Override
    public X500Principal getIssuerX500Principal() {
        return crl.getIssuerX500Principal();
    }

    @Override
    public Date getThisUpdate() {
        return crl.getThisUpdate();
    }

    @Override
    public Date getNextUpdate() {
        return crl.getNextUpdate();
    }

    @Override
    public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
        return crl.getRevokedCertificate(serialNumber);
    }

    @Override
    public X509CRLEntry getRevokedCertificate(X509Certificate certificate) {
        return crl.getRevokedCertificate(certificate);
    }

    @Override
    public Set<? extends X509CRLEntry> getRevokedCertificates() {
        return crl.getRevokedCertificates();
    }

    @Override
    public byte[] getTBSCertList() throws CRLException {
        return crl.getTBSCertList();
    }

    @Override
    public byte[] getSignature() {
        return crl.getSignature();
    }

    @Override
    public String getSigAlgName() {
        return crl.getSigAlgName();
    }

    @Override
    public String getSigAlgOID() {
        return crl.getSigAlgOID();
    }

    @Override
    public byte[] getSigAlgParams() {
        return crl.getSigAlgParams();
    }

    @Override
    public boolean isRevoked(Certificate cert) {
        return crl.isRevoked(cert);
    }

    @Override
    public boolean hasUnsupportedCriticalExtension() {
        return crl.hasUnsupportedCriticalExtension();
    }

    @Override
    public Set<String> getCriticalExtensionOIDs() {
        return crl.getCriticalExtensionOIDs();
    }

    @Override
    public Set<String> getNonCriticalExtensionOIDs() {
        return crl.getNonCriticalExtensionOIDs();
    }

    @Override
    public byte[] getExtensionValue(String oid) {
        return crl.getExtensionValue(oid);
    }

    @Override
    public String toString() {
        return crl.toString();
    }
}

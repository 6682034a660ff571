/*
 * Verifies a DER-encoded certificate against root certificates, intermediate certificates and CRLs
 * fetched from a CertStorage, and reports rejection as a CertificateVerificationException carrying
 * a negative code. verifyCertificate registers the provider, parses the bytes, delegates to
 * doVerifyCertificate and always closes the parsed certificate. doVerifyCertificate checks the
 * validity window first, then opens the verification resources and runs CertVerify with parameters
 * from createVerifyParams. Library result codes are translated by
 * convertCertVerifyResultCodeToExceptionCode, and any other failure surfaces as
 * IllegalStateException.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import by.peltelin.crypto.conscrypt.AvProvider;
import by.peltelin.crypto.conscrypt.OpenSSLX509Certificate;
import by.peltelin.crypto.conscrypt.cert.verify.CertVerify;
import by.peltelin.crypto.conscrypt.cert.verify.CertVerifyResult;
import by.peltelin.crypto.conscrypt.cert.verify.VerifyParams;
import by.peltelin.crypto.conscrypt.pkcs7.PKCS7;
import by.peltelin.softwarecashdesk.fiscalserver.client.ca.CertificateAuthorityStore;
import by.peltelin.softwarecashdesk.fiscalserver.client.ca.CertificateVerificationException;

import java.security.InvalidAlgorithmParameterException;
import java.security.Security;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

public class ClientVerifyResourcesCertificateAuthorityStore implements CertificateAuthorityStore {

    private final CertStorage certStorage;

    public ClientVerifyResourcesCertificateAuthorityStore(CertStorage certStorage) {
        this.certStorage = certStorage;
    }

    @Override
    public void verifyCertificate(byte[] certificate) throws IllegalArgumentException, IllegalStateException, CertificateVerificationException {
        if (certificate == null) {
            throw new IllegalArgumentException("certificate is null");
        }

        // Runs on every call but registers the provider only once, because it looks the provider
        // up by name first.
        insertProvider();

        final OpenSSLX509Certificate openSSLX509Certificate =
                OpenSSLX509Certificate.fromX509Der(certificate);

        // A CertificateVerificationException is rethrown unchanged so its code reaches the caller;
        // anything else, such as a failure reading stored certificates, becomes an
        // IllegalStateException.
        try {
            doVerifyCertificate(openSSLX509Certificate);
        } catch (CertificateVerificationException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Ошибка проверки сертификата: "+e.getMessage(), e);
        } finally {
            // Closes the parsed certificate whether verification passed or failed; a failure while
            // closing is swallowed so it cannot replace the verification outcome.
            try { openSSLX509Certificate.close(); } catch (Exception ignored) {}
        }
    }

    private void doVerifyCertificate(X509Certificate certificate) throws Exception{
        //Проверяем срок действия сертификата
        try {
            // Runs against the current clock before storage is read, so an out-of-date certificate
            // fails with -3 (expired) or -4 (not yet valid) without loading any trust material.
            certificate.checkValidity();
        } catch (CertificateExpiredException e) {
            throw new CertificateVerificationException(-3);
        } catch (CertificateNotYetValidException e) {
            throw new CertificateVerificationException(-4);
        }

        // Try-with-resources closes the resources even when a CertificateVerificationException is
        // thrown inside.
        try (CertVerificationResources certVerificationResources = certStorage.getCertVerificationResources()){
            // Roots are mandatory, and a null or empty list fails with -2; intermediates and CRLs
            // may be null and become empty arrays below.
            if (certVerificationResources.getRootCertList() == null || certVerificationResources.getRootCertList().isEmpty()) {
                throw new CertificateVerificationException(-2);
            }

            X509Certificate[] rootCerts =  certVerificationResources.getRootCertList().toArray(new X509Certificate[0]);
            X509Certificate[] intermediateCerts = certVerificationResources.getIntermediateCertList() != null
                    ? certVerificationResources.getIntermediateCertList().toArray(new X509Certificate[0]) : new X509Certificate[0];
            X509CRL[] crls = certVerificationResources.getCrlList() != null
                    ? certVerificationResources.getCrlList().toArray(new X509CRL[0]) : new X509CRL[0];


            VerifyParams params = createVerifyParams();

            try {
                CertVerify certVerify = new CertVerify(intermediateCerts, crls, rootCerts, params);

                // The cast picks the PKCS7 overload of verify for the null argument, so no PKCS7
                // structure takes part.
                CertVerifyResult verifyResult = certVerify.verify(certificate, (PKCS7) null);

                if (!verifyResult.isCertValid()) {
                    int errorCode = convertCertVerifyResultCodeToExceptionCode(verifyResult.getResultCode());

                    throw new CertificateVerificationException(errorCode);
                }
            } catch (InvalidAlgorithmParameterException e) {
                // Invalid parameters are reported with -2, the same code as a missing root list.
                throw new CertificateVerificationException(-2, e);
            }
        }
    }

    private VerifyParams createVerifyParams() {
        VerifyParams params = new VerifyParams();
        long flags = 20494L;

        params.setFlags(flags);

        // The current time is used, so the chain and CRLs are judged at the moment of the call,
        // the same moment checkValidity used.
        Date date = new Date();
        params.setDate(date);

        return params;
    }

    private void insertProvider() {
        // Проверяем подключение AvProvider
        if (Security.getProvider("AvAndroidProvider") == null) {
            Security.insertProviderAt(new AvProvider(), 1);
        }
    }

    /**
     * Maps a CertVerify result code to an exception code, and unknown codes fall back to -2. For
     * example, 10 gives -3 and 9 gives -4, the same codes doVerifyCertificate throws for expired
     * and not-yet-valid certificates, while 11 and 12 both give -8.
     */
    private static int convertCertVerifyResultCodeToExceptionCode(int resultCode){
        switch (resultCode) {
            case 2:
                return -2;
            case 3:
                return -7;
            case 9:
                return -4;
            case 10:
                return -3;
            case 11:
            case 12:
                return -8;
            case 23:
                return -9;
            default:
                return -2;
        }
    }
}

/*
 * Checks one DER certificate in stages, mapping each failure to its own CertVerifyStatus code:
 * parsing, the certificate's own validity dates, building a PKIX path from it to a root, and
 * validating that path with revocation on. Verification failures leave as
 * CertificateVerificationException, while setup failures of the key store, providers or algorithms
 * become IllegalStateException. Nothing is cached: every call loads the roots and builds a new
 * path.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl;

import by.peltelin.crypto.conscrypt.StaticCACertStore;
import by.peltelin.softwarecashdesk.fiscalserver.client.ca.CertificateAuthorityStore;
import by.peltelin.softwarecashdesk.fiscalserver.client.ca.CertificateVerificationException;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.CertVerifyStatus;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;

/**
 * Проверка сертификата по системным доверенным корням (хранилище "AvRoot") с промежуточными
 * сертификатами и СОС из {@link StaticCACertStore}. Отзыв проверяется всегда.
 */
class DefaultCertificateAuthorityStore implements CertificateAuthorityStore {

    private final StaticCACertStore staticCACertStore;

    DefaultCertificateAuthorityStore(StaticCACertStore staticCACertStore) {
        this.staticCACertStore = staticCACertStore;
    }

    @Override
    public void verifyCertificate(byte[] certificate) throws IllegalArgumentException, IllegalStateException, CertificateVerificationException {
        if (certificate == null) {
            throw new IllegalArgumentException("certificate is null");
        }

        X509Certificate x509Certificate;
        try {
            // A byte array that is not an X.509 certificate fails here and is reported as
            // UNABLE_TO_PARSE, with the parser error as the cause.
            x509Certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certificate));
        } catch (CertificateException e) {
            throw new CertificateVerificationException(CertVerifyStatus.UNABLE_TO_PARSE, e);
        }

        try {
            // The target's own dates are checked against the current time first, so an expired end
            // certificate reports EXPIRED even when its chain would also fail.
            x509Certificate.checkValidity();
        } catch (CertificateExpiredException e) {
            throw new CertificateVerificationException(CertVerifyStatus.EXPIRED);
        } catch (CertificateNotYetValidException e) {
            throw new CertificateVerificationException(CertVerifyStatus.NOT_YET_VALID);
        }

        try {
            KeyStore roots = KeyStore.getInstance("AvRoot");
            // load(null, null) initializes the store without a stream or password; getInstance
            // throws a GeneralSecurityException if no provider offers "AvRoot".
            roots.load(null, null);

            // The path is built without revocation, so a failure here means no chain to a trusted
            // root; revocation is then checked on the path that was found.
            X509CertSelector target = new X509CertSelector();
            target.setCertificate(x509Certificate);
            // PKIXBuilderParameters refuses a key store with no trusted certificate entries; that
            // InvalidAlgorithmParameterException ends as IllegalStateException, not as a
            // verification code.
            PKIXBuilderParameters builderParameters = new PKIXBuilderParameters(roots, target);
            // Intermediate certificates, and the CRLs for the later check, come only from the
            // static store's CertStore.
            builderParameters.addCertStore(staticCACertStore.getCertStore());
            builderParameters.setRevocationEnabled(false);
            PKIXCertPathBuilderResult path;
            try {
                path = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(builderParameters);
            } catch (CertPathBuilderException e) {
                throw new CertificateVerificationException(CertVerifyStatus.NO_TRUSTED_ROOT, e);
            }

            PKIXParameters validatorParameters = new PKIXParameters(roots);
            validatorParameters.addCertStore(staticCACertStore.getCertStore());
            // With revocation enabled, the PKIX validator needs revocation status for each
            // certificate of the path; when it finds none, the reason is
            // UNDETERMINED_REVOCATION_STATUS, which maps to CRL_NOT_FOUND.
            validatorParameters.setRevocationEnabled(true);
            try {
                CertPathValidator.getInstance("PKIX").validate(path.getCertPath(), validatorParameters);
            } catch (CertPathValidatorException e) {
                throw new CertificateVerificationException(convertReason(e.getReason()), e);
            }
        } catch (CertificateVerificationException e) {
            throw e;
        } catch (GeneralSecurityException | java.io.IOException e) {
            throw new IllegalStateException("Ошибка проверки сертификата: " + e.getMessage(), e);
        }
    }

    /**
     * Maps a validator reason to a status code: REVOKED, UNDETERMINED_REVOCATION_STATUS, EXPIRED
     * and NOT_YET_VALID each have their own code, and any other reason, such as an invalid
     * signature, falls back to NO_TRUSTED_ROOT.
     */
    private static int convertReason(CertPathValidatorException.Reason reason) {
        if (reason == CertPathValidatorException.BasicReason.REVOKED) {
            return CertVerifyStatus.REVOKED;
        }
        if (reason == CertPathValidatorException.BasicReason.UNDETERMINED_REVOCATION_STATUS) {
            return CertVerifyStatus.CRL_NOT_FOUND;
        }
        if (reason == CertPathValidatorException.BasicReason.EXPIRED) {
            return CertVerifyStatus.EXPIRED;
        }
        if (reason == CertPathValidatorException.BasicReason.NOT_YET_VALID) {
            return CertVerifyStatus.NOT_YET_VALID;
        }
        return CertVerifyStatus.NO_TRUSTED_ROOT;
    }
}

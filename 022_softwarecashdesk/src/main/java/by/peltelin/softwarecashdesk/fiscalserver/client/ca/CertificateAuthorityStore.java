package by.peltelin.softwarecashdesk.fiscalserver.client.ca;

/**
 * Проверка сертификата по доверенным центрам сертификации и спискам отозванных сертификатов.
 */
public interface CertificateAuthorityStore {

    /**
     * @param certificate сертификат в DER
     * @throws CertificateVerificationException сертификат недействителен; код из CertVerifyStatus
     */
    void verifyCertificate(byte[] certificate) throws IllegalArgumentException, IllegalStateException, CertificateVerificationException;
}

/*
 * Carries a CertVerifyStatus code; both constructors build the message from the code through
 * CertVerifyStatus, so the message always matches getCode.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.ca;

import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.CertVerifyStatus;

/**
 * Сертификат не прошёл проверку. Код отрицательный, как в CertVerifyStatus.
 */
public class CertificateVerificationException extends Exception {
    private final int code;

    public CertificateVerificationException(int code) {
        super(CertVerifyStatus.convertVerifyStatusToString(code));
        this.code = code;
    }

    /**
     * Used when a lower-level exception explains the failure; that exception is kept as the cause.
     */
    public CertificateVerificationException(int code, Throwable cause) {
        super(CertVerifyStatus.convertVerifyStatusToString(code), cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

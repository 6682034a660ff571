/*
 * A checked CertificateException that carries an int status alongside its message and optional
 * cause. A caller can branch on getStatus() instead of parsing the text.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import java.security.cert.CertificateException;

/**
 * Сертификат сервера не прошёл проверку; status из CertVerifyStatus.
 */
public class CertValidityException extends CertificateException {
    /**
     * Stored exactly as given; no range check is made.
     */
    private final int status;

    public CertValidityException(int status, String msg) {
        super(msg);
        this.status = status;
    }

    public CertValidityException(int status, String msg, Throwable cause) {
        super(msg, cause);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}

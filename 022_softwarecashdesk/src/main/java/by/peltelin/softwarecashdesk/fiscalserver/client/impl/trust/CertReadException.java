/*
 * Checked CertificateException that CertStorage throws when its resources cannot be obtained.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import java.security.cert.CertificateException;

public class CertReadException extends CertificateException {
    public CertReadException(String msg) {
        super(msg);
    }
}

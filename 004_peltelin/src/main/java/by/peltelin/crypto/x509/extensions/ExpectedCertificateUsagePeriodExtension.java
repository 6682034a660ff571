package by.peltelin.crypto.x509.extensions;

import java.io.IOException;
import java.util.Date;

import sun.security.util.ObjectIdentifier;

/**
 * The period in which the certificate is expected to be used; same encoding as
 * {@link PublicKeyUsagePeriodExtension}.
 */
public class ExpectedCertificateUsagePeriodExtension extends PublicKeyUsagePeriodExtension {

    /**
     * The first commit names this identifier without its value; it is placed under the vendor
     * arc beside the other vendor extensions.
     */
    public static final ObjectIdentifier AvCAExtCertUsagePeriodBel = oid("1.3.6.1.4.1.12656.5.9");

    public ExpectedCertificateUsagePeriodExtension(ObjectIdentifier extensionId, Date notBefore, Date notAfter) throws IOException {
        super(extensionId, notBefore, notAfter);
    }
}

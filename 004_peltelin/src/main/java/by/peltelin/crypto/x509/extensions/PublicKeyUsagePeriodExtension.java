package by.peltelin.crypto.x509.extensions;

import java.io.IOException;
import java.util.Date;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

/**
 * The period in which the public key may be used, non-critical, encoded like the private key
 * usage period of RFC 5280:
 * <pre>
 * SEQUENCE { notBefore [0] IMPLICIT GeneralizedTime, notAfter [1] IMPLICIT GeneralizedTime }
 * </pre>
 */
public class PublicKeyUsagePeriodExtension extends ExtensionWrapper {

    /**
     * The first commit names this identifier without its value; it is placed under the vendor
     * arc beside the other vendor extensions.
     */
    public static final ObjectIdentifier AvCAExtPubKeyUsagePeriodBel = oid("1.3.6.1.4.1.12656.5.8");

    private final Date notBefore;
    private final Date notAfter;

    public PublicKeyUsagePeriodExtension(ObjectIdentifier extensionId, Date notBefore, Date notAfter) throws IOException {
        this.extensionId = extensionId;
        this.critical = false;
        this.notBefore = notBefore;
        this.notAfter = notAfter;
        updateValue();
    }

    protected void updateValue() throws IOException {
        DerOutputStream tmp = new DerOutputStream();
        DerOutputStream time = new DerOutputStream();
        time.putGeneralizedTime(notBefore);
        tmp.writeImplicit(DerValue.createTag(DerValue.TAG_CONTEXT, false, (byte) 0), time);
        time = new DerOutputStream();
        time.putGeneralizedTime(notAfter);
        tmp.writeImplicit(DerValue.createTag(DerValue.TAG_CONTEXT, false, (byte) 1), time);
        DerOutputStream seq = new DerOutputStream();
        seq.write(DerValue.tag_Sequence, tmp);
        extensionValue = seq.toByteArray();
    }

    static ObjectIdentifier oid(String dotted) {
        try {
            return ObjectIdentifier.of(dotted);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}

/*
 * Decodes the signing certificate attribute value into its certificate identifiers, while the
 * superclass keeps the raw value for re-encoding. getCertificateIds returns a copy of the array.
 */
package by.peltelin.crypto.pkcs.pkcs9.attributes;

import by.peltelin.crypto.pkcs.pkcs9.PKCS9Attribute;

import java.io.IOException;

import sun.security.util.DerValue;

/**
 * The signing certificate attribute (RFC 2634, 1.2.840.113549.1.9.16.2.12):
 * <pre>
 * SigningCertificate ::= SEQUENCE { certs SEQUENCE OF ESSCertID,
 *                                   policies SEQUENCE OF PolicyInformation OPTIONAL }
 * </pre>
 */
public class SigningCertificateInfoAttribute extends PKCS9Attribute {

    private final ESSCertificateId[] certificateIds;

    public SigningCertificateInfoAttribute(DerValue value) throws IOException {
        super(SIGNING_CERTIFICATE_OID, value);
        // A fresh DerValue is parsed, so the stored value's stream stays unread. Only the certs
        // sequence is read; any policies are skipped.
        DerValue[] certs = new DerValue(value.toByteArray()).data.getSequence(1);
        certificateIds = new ESSCertificateId[certs.length];
        for (int i = 0; i < certs.length; i++) {
            certificateIds[i] = new ESSCertificateId(certs[i]);
        }
    }

    public ESSCertificateId[] getCertificateIds() {
        return certificateIds.clone();
    }
}

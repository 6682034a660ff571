/*
 * Represents a single attribute as an object identifier plus one DER value, read from and written
 * back as the Attribute SEQUENCE. parse checks the outer tag, reads the OID and the SET, keeps
 * only the SET's first value, and hands the signing certificate OID to a subclass that decodes it
 * further. derEncode rebuilds the SEQUENCE around a one-element SET.
 */
package by.peltelin.crypto.pkcs.pkcs9;

import by.peltelin.crypto.pkcs.pkcs9.attributes.SigningCertificateInfoAttribute;

import java.io.IOException;
import java.io.OutputStream;

import sun.security.util.DerEncoder;
import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

/**
 * A PKCS#9 attribute with one value, kept as DER:
 * <pre>
 * Attribute ::= SEQUENCE { type OBJECT IDENTIFIER, values SET OF AttributeValue }
 * </pre>
 * Of a received SET only the first value is kept.
 */
public class PKCS9Attribute implements DerEncoder {

    public static final ObjectIdentifier CONTENT_TYPE_OID = sun.security.pkcs.PKCS9Attribute.CONTENT_TYPE_OID;
    public static final ObjectIdentifier MESSAGE_DIGEST_OID = sun.security.pkcs.PKCS9Attribute.MESSAGE_DIGEST_OID;
    public static final ObjectIdentifier SIGNING_TIME_OID = sun.security.pkcs.PKCS9Attribute.SIGNING_TIME_OID;
    public static final ObjectIdentifier EXTENSION_REQUEST_OID = sun.security.pkcs.PKCS9Attribute.EXTENSION_REQUEST_OID;
    public static final ObjectIdentifier SIGNING_CERTIFICATE_OID = sun.security.pkcs.PKCS9Attribute.SIGNING_CERTIFICATE_OID;

    protected ObjectIdentifier oid;

    /**
     * Protected so that subclasses can replace it after construction, as the extension request
     * attribute does on each added extension; getValue returns whatever it holds at that moment.
     */
    protected DerValue value;

    public PKCS9Attribute(ObjectIdentifier oid, DerValue value) {
        this.oid = oid;
        this.value = value;
    }

    /**
     * Parses an attribute; the signing certificate attribute (RFC 2634) comes back as a
     * {@link SigningCertificateInfoAttribute}.
     */
    public static PKCS9Attribute parse(DerValue attribute) throws IOException {
        // Only the universal SEQUENCE tag is accepted for the attribute itself, unlike the
        // surrounding set, whose tag is not checked.
        if (attribute.tag != DerValue.tag_Sequence) {
            throw new IOException("PKCS9 attribute is not a SEQUENCE");
        }
        DerInputStream in = attribute.data;
        ObjectIdentifier oid = in.getOID();
        DerValue[] values = in.getSet(1);
        // An empty SET is rejected, so values[0] below always exists.
        if (values.length == 0) {
            throw new IOException("PKCS9 attribute " + oid + " has no value");
        }
        // The signing certificate OID is the only type given a subclass here; every other OID,
        // signing time included, comes back as a plain attribute.
        if (SIGNING_CERTIFICATE_OID.equals(oid)) {
            return new SigningCertificateInfoAttribute(values[0]);
        }
        return new PKCS9Attribute(oid, values[0]);
    }

    public ObjectIdentifier getOID() {
        return oid;
    }

    public DerValue getValue() {
        return value;
    }

    /**
     * PKCS9Attributes calls this through putOrderedSetOf; a value V is written as SEQUENCE { oid,
     * SET { V } }.
     */
    public void derEncode(OutputStream out) throws IOException {
        DerOutputStream values = new DerOutputStream();
        values.putDerValue(value);
        DerOutputStream tmp = new DerOutputStream();
        tmp.putOID(oid);
        tmp.write(DerValue.tag_Set, values);
        DerOutputStream seq = new DerOutputStream();
        seq.write(DerValue.tag_Sequence, tmp);
        out.write(seq.toByteArray());
    }
}

package by.peltelin.crypto.pkcs.pkcs9;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

/**
 * A set of PKCS#9 attributes, such as the authenticated attributes of a SignerInfo or the
 * attributes of a certification request.
 */
public class PKCS9Attributes {

    private final PKCS9Attribute[] attributes;

    public PKCS9Attributes(PKCS9Attribute[] attributes) {
        this.attributes = attributes.clone();
    }

    /**
     * Parses a SET OF Attribute; the tag of the set itself is not checked, so an implicitly tagged
     * set ([0] in SignerInfo and CertificationRequestInfo) parses too.
     */
    public PKCS9Attributes(byte[] encoded) throws IOException {
        DerInputStream in = new DerValue(encoded).data;
        List<PKCS9Attribute> parsed = new ArrayList<PKCS9Attribute>();
        while (in.available() > 0) {
            parsed.add(PKCS9Attribute.parse(in.getDerValue()));
        }
        attributes = parsed.toArray(new PKCS9Attribute[parsed.size()]);
    }

    /**
     * The first attribute of the type, or null.
     */
    public PKCS9Attribute getAttribute(ObjectIdentifier oid) {
        for (PKCS9Attribute attribute : attributes) {
            if (attribute.getOID().equals(oid)) {
                return attribute;
            }
        }
        return null;
    }

    /**
     * Writes the attributes as a DER SET OF with the given tag.
     */
    public void encode(byte tag, OutputStream out) throws IOException {
        DerOutputStream set = new DerOutputStream();
        set.putOrderedSetOf(tag, attributes);
        out.write(set.toByteArray());
    }

    /**
     * Writes the attributes as a DER SET OF.
     */
    public void derEncode(OutputStream out) throws IOException {
        encode(DerValue.tag_SetOf, out);
    }
}

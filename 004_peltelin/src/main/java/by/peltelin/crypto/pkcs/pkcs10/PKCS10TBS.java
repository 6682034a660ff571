package by.peltelin.crypto.pkcs.pkcs10;

import by.peltelin.crypto.pkcs.pkcs9.PKCS9Attributes;

import java.io.IOException;
import java.security.PublicKey;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.x509.X500Name;

/**
 * The signed part of a certification request (PKCS#10):
 * <pre>
 * CertificationRequestInfo ::= SEQUENCE { version INTEGER (0), subject Name,
 *     subjectPKInfo SubjectPublicKeyInfo, attributes [0] IMPLICIT SET OF Attribute }
 * </pre>
 */
public class PKCS10TBS {

    private final X500Name subject;
    private final PublicKey publicKey;
    private final PKCS9Attributes attributes;

    /**
     * @param attributes the request attributes; null gives an empty set
     */
    public PKCS10TBS(X500Name subject, PublicKey publicKey, PKCS9Attributes attributes) {
        this.subject = subject;
        this.publicKey = publicKey;
        this.attributes = attributes;
    }

    public byte[] getEncoded() throws IOException {
        DerOutputStream tmp = new DerOutputStream();
        tmp.putInteger(0);
        subject.encode(tmp);
        tmp.write(publicKey.getEncoded());
        byte attributesTag = DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0);
        if (attributes != null) {
            attributes.encode(attributesTag, tmp);
        } else {
            tmp.write(attributesTag, new byte[0]);
        }
        DerOutputStream seq = new DerOutputStream();
        seq.write(DerValue.tag_Sequence, tmp);
        return seq.toByteArray();
    }
}

/*
 * Holds a hash algorithm and hash value, built either from caller values or from a parsed DER
 * SEQUENCE through the package-private constructor, and written back as DER by encode. Two
 * imprints compare equal by value, so one parsed from a reply can be matched against one built for
 * a request.
 */
package by.peltelin.crypto.timestamp;

import java.io.IOException;
import java.util.Arrays;

import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.x509.AlgorithmId;

/**
 * The hash of the time-stamped data with its algorithm (RFC 3161):
 * <pre>
 * MessageImprint ::= SEQUENCE { hashAlgorithm AlgorithmIdentifier, hashedMessage OCTET STRING }
 * </pre>
 */
public class MessageImprint {

    private final AlgorithmId hashAlg;
    private final byte[] hash;

    public MessageImprint(AlgorithmId hashAlg, byte[] hash) {
        this.hashAlg = hashAlg;
        // The array is cloned so later changes to the caller's array cannot alter the imprint.
        this.hash = hash.clone();
    }

    MessageImprint(DerValue value) throws IOException {
        if (value.tag != DerValue.tag_Sequence) {
            throw new IOException("MessageImprint is not a SEQUENCE");
        }
        DerInputStream in = value.data;
        // Fields are read in SEQUENCE order, AlgorithmIdentifier first and then the OCTET STRING;
        // any trailing element is not checked.
        hashAlg = AlgorithmId.parse(in.getDerValue());
        hash = in.getOctetString();
    }

    public AlgorithmId getHashAlg() {
        return hashAlg;
    }

    void encode(DerOutputStream out) throws IOException {
        DerOutputStream tmp = new DerOutputStream();
        hashAlg.encode(tmp);
        tmp.putOctetString(hash);
        // Fields are gathered in tmp first so the SEQUENCE length is known when its tag is
        // written.
        out.write(DerValue.tag_Sequence, tmp);
    }

    /**
     * Equal when both the algorithm and the hash are.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MessageImprint)) {
            return false;
        }
        MessageImprint other = (MessageImprint) obj;
        return hashAlg.equals(other.hashAlg) && Arrays.equals(hash, other.hash);
    }

    @Override
    public int hashCode() {
        // Built from the same two parts as equals, so equal imprints get equal hash codes.
        return hashAlg.hashCode() * 31 + Arrays.hashCode(hash);
    }
}

package by.peltelin.crypto.timestamp;

import java.io.IOException;
import java.math.BigInteger;

import sun.security.util.DerInputStream;
import sun.security.util.DerValue;
import sun.security.x509.GeneralName;

/**
 * The signed content of a time-stamp token (RFC 3161):
 * <pre>
 * TSTInfo ::= SEQUENCE { version INTEGER { v1(1) }, policy TSAPolicyId, messageImprint MessageImprint,
 *                        serialNumber INTEGER, genTime GeneralizedTime, accuracy Accuracy OPTIONAL,
 *                        ordering BOOLEAN DEFAULT FALSE, nonce INTEGER OPTIONAL,
 *                        tsa [0] GeneralName OPTIONAL, extensions [1] IMPLICIT Extensions OPTIONAL }
 * </pre>
 */
public class TimestampTokenInfo {

    private final BigInteger version;
    private final MessageImprint message;
    private BigInteger nonce;
    private GeneralName tsa;

    public TimestampTokenInfo(byte[] encoded) throws IOException {
        DerValue value = new DerValue(encoded);
        if (value.tag != DerValue.tag_Sequence) {
            throw new IOException("TSTInfo is not a SEQUENCE");
        }
        DerInputStream in = value.data;
        version = in.getBigInteger();
        in.getOID();
        message = new MessageImprint(in.getDerValue());
        in.getBigInteger();
        in.getGeneralizedTime();
        while (in.available() > 0) {
            DerValue field = in.getDerValue();
            if (field.tag == DerValue.tag_Integer) {
                nonce = field.getBigInteger();
            } else if (field.isContextSpecific((byte) 0)) {
                // a CHOICE, so the tag is explicit
                tsa = new GeneralName(field.data.getDerValue());
            }
        }
    }

    public BigInteger getVersion() {
        return version;
    }

    public MessageImprint getMessage() {
        return message;
    }

    /**
     * Null when the token carries no nonce.
     */
    public BigInteger getNonce() {
        return nonce;
    }

    /**
     * The TSA's name, or null when the token does not name it.
     */
    public GeneralName getTsa() {
        return tsa;
    }
}

package by.peltelin.crypto.timestamp;

import java.io.IOException;
import java.math.BigInteger;

import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;

/**
 * A time-stamp request (RFC 3161):
 * <pre>
 * TimeStampReq ::= SEQUENCE { version INTEGER { v1(1) }, messageImprint MessageImprint,
 *                             reqPolicy TSAPolicyId OPTIONAL, nonce INTEGER OPTIONAL,
 *                             certReq BOOLEAN DEFAULT FALSE, extensions [0] IMPLICIT Extensions OPTIONAL }
 * </pre>
 * A request policy and extensions of a parsed request are skipped and never written.
 */
public class Query {

    private static final int VERSION = 1;

    private MessageImprint message;
    private BigInteger nonce;
    private Boolean certReq;

    public Query() {
    }

    public Query(byte[] encoded) throws IOException {
        DerValue value = new DerValue(encoded);
        if (value.tag != DerValue.tag_Sequence) {
            throw new IOException("TimeStampReq is not a SEQUENCE");
        }
        DerInputStream in = value.data;
        in.getBigInteger();
        message = new MessageImprint(in.getDerValue());
        while (in.available() > 0) {
            DerValue field = in.getDerValue();
            if (field.tag == DerValue.tag_Integer) {
                nonce = field.getBigInteger();
            } else if (field.tag == DerValue.tag_Boolean) {
                certReq = field.getBoolean();
            }
        }
    }

    public MessageImprint getMessage() {
        return message;
    }

    public void setMessage(MessageImprint message) {
        this.message = message;
    }

    /**
     * Null when the request does not carry the field.
     */
    public Boolean getCertReq() {
        return certReq;
    }

    public void setCertReq(boolean certReq) {
        this.certReq = certReq;
    }

    /**
     * Null when the request carries no nonce.
     */
    public BigInteger getNonce() {
        return nonce;
    }

    public void setNonce(BigInteger nonce) {
        this.nonce = nonce;
    }

    /**
     * DER of the request; certReq is written only when true, as DER leaves out a default value.
     */
    public byte[] getEncoded() throws IOException {
        DerOutputStream tmp = new DerOutputStream();
        tmp.putInteger(VERSION);
        message.encode(tmp);
        if (nonce != null) {
            tmp.putInteger(nonce);
        }
        if (certReq != null && certReq) {
            tmp.putBoolean(true);
        }
        DerOutputStream seq = new DerOutputStream();
        seq.write(DerValue.tag_Sequence, tmp);
        return seq.toByteArray();
    }
}

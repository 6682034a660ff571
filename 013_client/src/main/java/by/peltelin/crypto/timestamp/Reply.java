package by.peltelin.crypto.timestamp;

import by.peltelin.crypto.cmp.PKIStatusInfo;
import by.peltelin.crypto.pkcs.pkcs7.PKCS7;

import java.io.IOException;

import sun.security.util.DerInputStream;
import sun.security.util.DerValue;

/**
 * A time-stamp response (RFC 3161):
 * <pre>
 * TimeStampResp ::= SEQUENCE { status PKIStatusInfo, timeStampToken TimeStampToken OPTIONAL }
 * TimeStampToken ::= ContentInfo -- SignedData over a TSTInfo
 * </pre>
 */
public class Reply {

    private final PKIStatusInfo status;
    private PKCS7 token;

    public Reply(byte[] encoded) throws IOException {
        DerValue value = new DerValue(encoded);
        if (value.tag != DerValue.tag_Sequence) {
            throw new IOException("TimeStampResp is not a SEQUENCE");
        }
        DerInputStream in = value.data;
        status = new PKIStatusInfo(in.getDerValue());
        if (in.available() > 0) {
            token = new PKCS7(in.getDerValue().toByteArray());
        }
    }

    public PKIStatusInfo getStatus() {
        return status;
    }

    /**
     * The time-stamp token, or null when the reply carries none.
     */
    public PKCS7 getToken() {
        return token;
    }
}

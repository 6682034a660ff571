package by.peltelin.crypto.cmp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import sun.security.util.BitArray;
import sun.security.util.DerInputStream;
import sun.security.util.DerValue;

/**
 * The status of a CMP or time-stamp response (RFC 4210, RFC 3161):
 * <pre>
 * PKIStatusInfo ::= SEQUENCE { status PKIStatus, statusString PKIFreeText OPTIONAL,
 *                              failInfo PKIFailureInfo OPTIONAL }
 * PKIFreeText ::= SEQUENCE SIZE (1..MAX) OF UTF8String
 * </pre>
 */
public class PKIStatusInfo {

    /**
     * PKIStatus values, in the order of their numbers (granted is 0).
     */
    public enum PKIStatus {
        GRANTED, GRANTED_WITH_MODS, REJECTION, WAITING, REVOCATION_WARNING, REVOCATION_NOTIFICATION
    }

    /**
     * PKIFailureInfo bits, in the order of their bit numbers (badAlg is bit 0).
     */
    public enum PKIFailureInfo {
        BAD_ALG, BAD_MESSAGE_CHECK, BAD_REQUEST, BAD_TIME, BAD_CERT_ID, BAD_DATA_FORMAT, WRONG_AUTHORITY,
        INCORRECT_DATA, MISSING_TIME_STAMP, BAD_POP, CERT_REVOKED, CERT_CONFIRMED, WRONG_INTEGRITY,
        BAD_RECIPIENT_NONCE, TIME_NOT_AVAILABLE, UNACCEPTED_POLICY, UNACCEPTED_EXTENSION,
        ADD_INFO_NOT_AVAILABLE, BAD_SENDER_NONCE, BAD_CERT_TEMPLATE, SIGNER_NOT_TRUSTED,
        TRANSACTION_ID_IN_USE, UNSUPPORTED_VERSION, NOT_AUTHORIZED, SYSTEM_UNAVAIL, SYSTEM_FAILURE,
        DUPLICATE_CERT_REQ
    }

    private final PKIStatus status;
    private final List<String> freeText = new ArrayList<String>();
    private final Set<PKIFailureInfo> failInfoSet = EnumSet.noneOf(PKIFailureInfo.class);

    public PKIStatusInfo(DerValue value) throws IOException {
        if (value.tag != DerValue.tag_Sequence) {
            throw new IOException("PKIStatusInfo is not a SEQUENCE");
        }
        DerInputStream in = value.data;
        int code = in.getInteger();
        if (code < 0 || code >= PKIStatus.values().length) {
            throw new IOException("Unknown PKIStatus " + code);
        }
        status = PKIStatus.values()[code];
        while (in.available() > 0) {
            DerValue field = in.getDerValue();
            if (field.tag == DerValue.tag_Sequence) {
                while (field.data.available() > 0) {
                    freeText.add(field.data.getDerValue().getAsString());
                }
            } else if (field.tag == DerValue.tag_BitString) {
                BitArray bits = field.getUnalignedBitString();
                for (PKIFailureInfo info : PKIFailureInfo.values()) {
                    if (info.ordinal() < bits.length() && bits.get(info.ordinal())) {
                        failInfoSet.add(info);
                    }
                }
            }
        }
    }

    public PKIStatus getStatus() {
        return status;
    }

    /**
     * The failure reasons; empty when the response gives none.
     */
    public Set<PKIFailureInfo> getFailInfoSet() {
        return failInfoSet;
    }

    /**
     * The status strings; empty when the response gives none.
     */
    public List<String> getFreeText() {
        return freeText;
    }
}

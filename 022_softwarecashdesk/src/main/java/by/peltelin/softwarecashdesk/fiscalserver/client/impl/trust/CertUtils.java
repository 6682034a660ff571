/*
 * Keeps certificate lists free of duplicates: two certificates count as the same when their serial
 * numbers match and the hex strings of their subject key identifier extensions are equal, ignoring
 * case.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import by.peltelin.softwarecashdesk.util.Hex;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

final class CertUtils {
    private static final String SUBJECT_KEY_ID = "2.5.29.14";

    private static boolean isTheSameCert(X509Certificate c, X509Certificate x) {
        if (c.getSerialNumber().equals(x.getSerialNumber())) {
            String skid1 = Hex.bytesToHexString(parseSubjectKeyId(c.getExtensionValue(SUBJECT_KEY_ID)));
            String skid2 = Hex.bytesToHexString(parseSubjectKeyId(x.getExtensionValue(SUBJECT_KEY_ID)));

            return skid1.equalsIgnoreCase(skid2);
        } else {
            return false;
        }
    }


    private static byte[] parseSubjectKeyId(byte[] subject) {
        if (null == subject) {
            return new byte[0];
        } else {
            // The first two header bytes are stripped only when the outer length byte equals the
            // inner length byte plus two; otherwise, as with a missing extension, the result is
            // empty.
            if (subject[1] == subject[3] + 2) {
                return Arrays.copyOfRange(subject, 2, subject.length);
            } else {
                return new byte[0];
            }
        }
    }

    /**
     * Linear scan of the list; it returns false and leaves the list unchanged when an equal
     * certificate is already present.
     */
    public static boolean addCertUniquely(List<X509Certificate> certificates, X509Certificate x509Certificate) {
        for (X509Certificate c: certificates) {
            if (isTheSameCert(c, x509Certificate)) return false;
        }
        certificates.add(x509Certificate);
        return true;
    }
}

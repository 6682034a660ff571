/*
 * Builds the signing time attribute from a Date. It picks the DER time type by the year in UTC and
 * wraps that encoding as the attribute's single value.
 */
package by.peltelin.crypto.pkcs.pkcs9.attributes;

import by.peltelin.crypto.pkcs.pkcs9.PKCS9Attribute;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;

/**
 * The signing time attribute (1.2.840.113549.1.9.5): UTCTime for the years 1950 to 2049,
 * GeneralizedTime otherwise (RFC 5652, 11.3).
 */
public class SigningTimeAttribute extends PKCS9Attribute {

    public SigningTimeAttribute(Date signingTime) throws IOException {
        super(SIGNING_TIME_OID, encode(signingTime));
    }

    private static DerValue encode(Date signingTime) throws IOException {
        // The year is taken in UTC, the zone both time types encode. For example, 00:30 on 1
        // January 2050 in UTC+2 is still 2049 in UTC, so it gets UTCTime.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(signingTime);
        int year = cal.get(Calendar.YEAR);
        DerOutputStream out = new DerOutputStream();
        if (year >= 1950 && year <= 2049) {
            out.putUTCTime(signingTime);
        } else {
            out.putGeneralizedTime(signingTime);
        }
        return new DerValue(out.toByteArray());
    }
}

package by.peltelin.crypto;

import java.io.IOException;

import sun.security.util.ObjectIdentifier;

/**
 * Object identifiers of the vendor's certificate and CRL extensions. The first commit names these
 * constants but does not hold their values; the values below are placed under the vendor arc
 * 1.3.6.1.4.1.12656 the code already uses, with the last arc taken from the matching standard
 * extension (2.5.29.35, 2.5.29.20), and must be replaced once the profile's values are known.
 */
public class AvPKIExtensions {

    /** Authority key identifier of the NMC profile (as 2.5.29.35). */
    public static final ObjectIdentifier NmcAuthorityKeyId = oid("1.3.6.1.4.1.12656.2.35");

    /** CRL number of the NMC profile (as 2.5.29.20). */
    public static final ObjectIdentifier NmcCrlNumberId = oid("1.3.6.1.4.1.12656.2.20");

    /** Extension naming the key media (KeyCard, smart card, token) that holds the key. */
    public static final ObjectIdentifier AvCmKeyCard = oid("1.3.6.1.4.1.12656.2.1");

    private AvPKIExtensions() {
    }

    private static ObjectIdentifier oid(String dotted) {
        try {
            return ObjectIdentifier.of(dotted);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}

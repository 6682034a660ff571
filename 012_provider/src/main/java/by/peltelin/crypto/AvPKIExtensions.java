package by.peltelin.crypto;

import java.io.IOException;

import sun.security.util.ObjectIdentifier;

/**
 * Object identifiers of the vendor's certificate and CRL extensions, under the vendor arc
 * 1.3.6.1.4.1.12656 the code already uses. The first commit names these constants but does not
 * hold their values. Only the constants the PKI library uses are here; the provider branch holds
 * the full set with the same values.
 */
public class AvPKIExtensions {

    /** Authority key identifier of the NMC profile. */
    public static final ObjectIdentifier NmcAuthorityKeyId = oid("1.3.6.1.4.1.12656.5.7");

    /** CRL number of the NMC profile. */
    public static final ObjectIdentifier NmcCrlNumberId = oid("1.3.6.1.4.1.12656.5.6");

    /** Extension naming the key media (KeyCard, smart card, token) that holds the key. */
    public static final ObjectIdentifier AvCmKeyCard = oid("1.3.6.1.4.1.12656.5.1");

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

package by.peltelin.crypto.conscrypt;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;

/**
 * Platform-dependent lookups.
 */
public final class Platform {

    private Platform() {
    }

    /**
     * @return the JCA name of a signature algorithm OID, or null when the OID is unknown
     */
    public static String oidToAlgorithmName(String oid) {
        DefaultAlgorithmNameFinder finder = new DefaultAlgorithmNameFinder();
        ASN1ObjectIdentifier id = new ASN1ObjectIdentifier(oid);
        return finder.hasAlgorithmName(id) ? finder.getAlgorithmName(id) : null;
    }
}

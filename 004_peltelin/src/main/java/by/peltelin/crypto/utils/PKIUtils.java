package by.peltelin.crypto.utils;

import java.security.NoSuchAlgorithmException;

import sun.security.x509.AlgorithmId;

/**
 * PKI helpers for the key tools.
 */
public class PKIUtils {

    private PKIUtils() {
    }

    /**
     * The algorithm identifier of a JCA signature name, such as "SHA256WithRSA" or a provider's
     * "BelTWithBign". The OID comes from the JDK's table or from an installed provider's
     * "Alg.Alias.Signature.OID.&lt;oid&gt;" entry for that name.
     */
    public static AlgorithmId getSignAlgId(String jcaSigName) throws NoSuchAlgorithmException {
        return AlgorithmId.get(jcaSigName);
    }
}

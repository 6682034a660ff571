package by.peltelin.crypto.conscrypt.x500;

import java.io.IOException;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;

/**
 * A DER-encoded X.500 name whose RDN sequence can be turned around.
 */
public class AvX500Principal {

    private final X500Name name;

    public AvX500Principal(byte[] derName) {
        this.name = X500Name.getInstance(derName);
    }

    /**
     * @return the DER encoding of the same name with its RDNs in reverse order
     */
    public byte[] getReversedName() {
        RDN[] rdns = name.getRDNs();
        RDN[] reversed = new RDN[rdns.length];
        for (int i = 0; i < rdns.length; i++) {
            reversed[i] = rdns[rdns.length - 1 - i];
        }
        try {
            return new X500Name(reversed).getEncoded();
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot encode name", e);
        }
    }
}

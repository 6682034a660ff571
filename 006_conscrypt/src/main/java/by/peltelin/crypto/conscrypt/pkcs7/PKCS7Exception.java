package by.peltelin.crypto.conscrypt.pkcs7;

/**
 * Thrown when a PKCS7 structure cannot be built, parsed or verified.
 */
public class PKCS7Exception extends Exception {

    private static final long serialVersionUID = 1L;

    public PKCS7Exception(String message) {
        super(message);
    }
}

package by.peltelin.crypto.conscrypt.util;

/**
 * Thrown when an encoded structure does not have the expected ASN.1 form.
 */
public class ASN1FormatException extends Exception {

    private static final long serialVersionUID = 1L;

    public ASN1FormatException(String message) {
        super(message);
    }
}

package by.peltelin.crypto.conscrypt;

/**
 * Stand-in for the native library's certificate factory (which cannot be had here): only its
 * parsing exception is used.
 */
public final class OpenSSLX509CertificateFactory {

    private OpenSSLX509CertificateFactory() {
    }

    public static class ParsingException extends Exception {

        private static final long serialVersionUID = 1L;

        public ParsingException(Exception cause) {
            super(cause);
        }
    }
}

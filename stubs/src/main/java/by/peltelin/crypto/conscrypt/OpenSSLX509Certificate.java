package by.peltelin.crypto.conscrypt;

/**
 * Stand-in for the native library's X.509 certificate (which cannot be had here): a certificate
 * parsed from DER into an owned native context that close() frees.
 */
public class OpenSSLX509Certificate extends OpenSSLX509CertificateHolder implements AutoCloseable {

    private static final long serialVersionUID = 1L;

    private OpenSSLX509Certificate(long ctx) {
        super(ctx, true);
    }

    /**
     * @throws IllegalArgumentException if the bytes are not a DER certificate
     */
    public static OpenSSLX509Certificate fromX509Der(byte[] der) {
        return new OpenSSLX509Certificate(NativeCrypto.d2i_X509(der));
    }

    @Override
    public void close() {
        free();
    }
}

package by.peltelin.crypto.conscrypt;

/**
 * Stand-in for the native library's X.509 CRL (which cannot be had here): a CRL in an owned native
 * context that close() frees.
 */
public class OpenSSLX509CRL extends OpenSSLCRLHolder implements AutoCloseable {

    public OpenSSLX509CRL(long ctx) {
        super(ctx, true);
    }

    @Override
    public void close() {
        free();
    }
}

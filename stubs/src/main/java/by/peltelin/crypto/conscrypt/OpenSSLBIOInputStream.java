package by.peltelin.crypto.conscrypt;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Stand-in for the native library's BIO over a Java input stream (which cannot be had here): the
 * BIO context is a NativeCrypto handle that reads from the stream.
 */
public class OpenSSLBIOInputStream extends FilterInputStream {

    private long ctx;

    /**
     * @param isFinite not used: a BIO here reads one object at a time from the stream
     */
    public OpenSSLBIOInputStream(InputStream is, boolean isFinite) {
        super(is);
        ctx = NativeCrypto.put(new NativeCrypto.Bio(is, null));
    }

    public long getBioContext() {
        return ctx;
    }

    public void release() {
        NativeCrypto.BIO_free_all(ctx);
        ctx = 0;
    }
}

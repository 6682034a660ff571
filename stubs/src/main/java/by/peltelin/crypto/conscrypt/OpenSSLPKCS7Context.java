package by.peltelin.crypto.conscrypt;

import by.peltelin.crypto.conscrypt.ref.OpenSSLContext;
import by.peltelin.crypto.conscrypt.ref.OpenSSLNativeResourceFinalizer;
import by.peltelin.crypto.conscrypt.ref.OpenSSLNativeResourceReaper;

/**
 * Stand-in for the native library's PKCS7 context holder (which cannot be had here). An owned
 * context is freed once the holder is unreachable.
 */
public class OpenSSLPKCS7Context implements OpenSSLContext {

    private long ctx;

    public OpenSSLPKCS7Context() {
        this(NativeCrypto.PKCS7_new());
    }

    public OpenSSLPKCS7Context(long ctx) {
        this(ctx, true);
    }

    public OpenSSLPKCS7Context(long ctx, boolean owns) {
        OpenSSLNativeResourceReaper.reap();
        this.ctx = ctx;
        if (owns) {
            new Finalizer(this);
        }
    }

    private static class Finalizer extends OpenSSLNativeResourceFinalizer {
        Finalizer(OpenSSLPKCS7Context referent) {
            super(referent);
        }

        @Override
        public void resourceFree(long context) {
            NativeCrypto.PKCS7_free(context);
        }
    }

    @Override
    public long getContext() {
        return ctx;
    }

    @Override
    public void dummyTouch() {
        ctx = NativeCrypto.DUMMY_touch(ctx);
    }
}

package by.peltelin.crypto.conscrypt;

import by.peltelin.crypto.conscrypt.ref.OpenSSLContext;

import java.security.PublicKey;

/**
 * Stand-in for the native library's key (which cannot be had here): a NativeCrypto handle to a
 * public key.
 */
public class OpenSSLKey {

    private final OpenSSLContext nativeRef;

    public OpenSSLKey(PublicKey key) {
        final long ctx = NativeCrypto.put(key);
        nativeRef = new OpenSSLContext() {
            @Override
            public long getContext() {
                return ctx;
            }

            @Override
            public void dummyTouch() {
                NativeCrypto.DUMMY_touch(ctx);
            }
        };
    }

    public OpenSSLContext getNativeRef() {
        return nativeRef;
    }
}

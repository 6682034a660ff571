package by.peltelin.crypto.conscrypt.ref;

/**
 * Stand-in for the native library's reaper (which cannot be had here): frees the contexts of
 * holders that have become unreachable.
 */
public final class OpenSSLNativeResourceReaper {

    private OpenSSLNativeResourceReaper() {
    }

    public static void reap() {
        OpenSSLNativeResourceFinalizer.freeUnreachable();
    }
}

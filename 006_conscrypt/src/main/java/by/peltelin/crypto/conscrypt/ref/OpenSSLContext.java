package by.peltelin.crypto.conscrypt.ref;

/**
 * An object backed by a native context. The context is passed to NativeCrypto as a long.
 */
public interface OpenSSLContext {

    long getContext();

    /**
     * Keeps the object reachable until the native call before it has returned.
     */
    void dummyTouch();
}

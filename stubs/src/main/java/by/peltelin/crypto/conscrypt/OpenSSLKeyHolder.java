package by.peltelin.crypto.conscrypt;

/**
 * Stand-in for the native library's interface of keys backed by a native key (which cannot be had
 * here).
 */
public interface OpenSSLKeyHolder {

    OpenSSLKey getOpenSSLKey();
}

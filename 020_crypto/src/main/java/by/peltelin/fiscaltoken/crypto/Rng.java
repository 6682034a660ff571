package by.peltelin.fiscaltoken.crypto;

/**
 * Source of random bytes for the handshake and secure messaging.
 */
public interface Rng {

    /**
     * Fills len bytes of dst from off with random bytes.
     */
    void copyTo(byte[] dst, int off, int len);
}

package by.peltelin.crypto.provider;

/**
 * Public key of the PKCS#11 providers.
 */
public interface PublicKey extends java.security.PublicKey {
}

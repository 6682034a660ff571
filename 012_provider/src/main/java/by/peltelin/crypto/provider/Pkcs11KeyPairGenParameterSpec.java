package by.peltelin.crypto.provider;

/**
 * The key pair parameter classes shown here start both flags at false.
 */
public interface Pkcs11KeyPairGenParameterSpec {

    boolean isSoftToken();

    void setSoftToken(boolean softToken);

    boolean isExtractable();

    void setExtractable(boolean extractable);
}

package by.peltelin.crypto.pkcs11.provider.bign;

/**
 * BDH key transport under the vendor OID (one-way BDH with GOST 28147-89 ECB); the token
 * mechanism is that of {@link CipherBDHWrap}.
 */
public abstract class CipherAvBDHWrap extends CipherBDHWrap {
}

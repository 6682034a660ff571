package by.peltelin.crypto;

/**
 * Marks the classes that work with the vendor PKCS#11 extensions. The vendor key types,
 * attributes and mechanisms they use are written as numbers in place; the named values are in
 * {@link by.peltelin.crypto.pkcs11.provider.bign.BignExtensions}.
 */
public interface PeltelinExtensions {
}

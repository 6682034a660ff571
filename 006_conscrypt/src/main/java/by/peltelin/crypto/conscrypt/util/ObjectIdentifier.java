package by.peltelin.crypto.conscrypt.util;

import by.peltelin.crypto.conscrypt.NativeCrypto;

import java.util.Arrays;

/**
 * An object identifier with its OpenSSL NID. Two identifiers are equal when their components are.
 */
public final class ObjectIdentifier {

    private final int[] components;

    private ObjectIdentifier(int[] components) {
        this.components = components;
    }

    public static ObjectIdentifier of(int[] components) {
        return new ObjectIdentifier(components.clone());
    }

    /**
     * @return the NID of this identifier, 0 (NID_undef) when OpenSSL does not know it
     */
    public int getNid() {
        return NativeCrypto.OBJ_txt2nid(toString());
    }

    /**
     * @throws IllegalArgumentException if no identifier has this NID
     */
    public static ObjectIdentifier getByNid(int nid) {
        String oid = NativeCrypto.OBJ_nid2txt(nid);
        if (oid == null) {
            throw new IllegalArgumentException("Unknown NID: " + nid);
        }
        String[] parts = oid.split("\\.");
        int[] components = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            components[i] = Integer.parseInt(parts[i]);
        }
        return new ObjectIdentifier(components);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ObjectIdentifier && Arrays.equals(components, ((ObjectIdentifier) other).components);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(components);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int c : components) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}

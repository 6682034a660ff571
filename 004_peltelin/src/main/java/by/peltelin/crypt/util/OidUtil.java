package by.peltelin.crypt.util;

import java.io.IOException;

import sun.security.util.ObjectIdentifier;

/**
 * Object identifiers from their components, for constants: Java 17 builds them only from the dotted
 * string, with a checked exception.
 */
public class OidUtil {

    /**
     * @throws IllegalArgumentException if the components do not form a valid identifier
     */
    public static ObjectIdentifier of(int[] components) {
        StringBuilder sb = new StringBuilder();
        for (int c : components) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(c);
        }
        try {
            return ObjectIdentifier.of(sb.toString());
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}

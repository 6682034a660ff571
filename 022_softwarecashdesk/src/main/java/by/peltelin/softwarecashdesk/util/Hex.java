/*
 * Converts a byte array to an uppercase hexadecimal string with two characters per byte, high
 * nibble first. An empty array gives "", and a null array fails on bytes.length.
 */
package by.peltelin.softwarecashdesk.util;

/**
 * Шестнадцатеричное представление двоичных данных.
 */
public final class Hex {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private Hex() {
    }

    public static String bytesToHexString(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking after the shift removes the sign extension, so byte 0xFF (value -1) maps to
            // index 15 for both halves and becomes "FF".
            chars[2 * i] = DIGITS[(bytes[i] >> 4) & 0x0F];
            chars[2 * i + 1] = DIGITS[bytes[i] & 0x0F];
        }
        return new String(chars);
    }
}

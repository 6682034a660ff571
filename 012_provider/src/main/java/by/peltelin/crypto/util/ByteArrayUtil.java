package by.peltelin.crypto.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Byte array helpers shared by the providers and the tools.
 */
public class ByteArrayUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	protected ByteArrayUtil() {
	}

	/**
	 * UTF-8 bytes of the characters; null for null.
	 */
	public static byte[] char2utf8bytes(char[] chars) {
		if (chars == null) {
			return null;
		}
		java.nio.ByteBuffer bb = StandardCharsets.UTF_8.encode(java.nio.CharBuffer.wrap(chars));
		return Arrays.copyOfRange(bb.array(), bb.position(), bb.limit());
	}

	/**
	 * a followed by b; null counts as empty.
	 */
	public static byte[] concat(byte[] a, byte[] b) {
		if (a == null) {
			a = new byte[0];
		}
		if (b == null) {
			b = new byte[0];
		}
		byte[] result = new byte[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	/**
	 * Bytes from offset to the end.
	 */
	public static byte[] extractRange(byte[] data, int offset) {
		return extractRange(data, offset, data.length - offset);
	}

	public static byte[] extractRange(byte[] data, int offset, int length) {
		return Arrays.copyOfRange(data, offset, offset + length);
	}

	/**
	 * A reversed copy; the argument is left as it is.
	 */
	public static byte[] reverseRet(byte[] data) {
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			result[i] = data[data.length - 1 - i];
		}
		return result;
	}

	public static String toHexString(byte[] data) {
		return data == null ? "null" : toHexString(data, 0, data.length);
	}

	public static String toHexString(byte[] data, int offset, int length) {
		if (data == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(length * 2);
		for (int i = offset; i < offset + length; i++) {
			sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * Parses hex digits (upper or lower case, even count) into bytes.
	 */
	public static byte[] valueOfHex(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("Odd number of hex digits.");
		}
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("Invalid hex digit in " + hex);
			}
			result[i] = (byte) ((hi << 4) | lo);
		}
		return result;
	}
}

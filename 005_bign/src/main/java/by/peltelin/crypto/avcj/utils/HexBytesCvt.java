package by.peltelin.crypto.avcj.utils;

/**
 * Hex string and octet string conversions. Bytes keep the order in which they are written.
 */
public class HexBytesCvt {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Converts a hex string (two digits a byte, either case) to bytes.
	 * @param s - hex string of even length.
	 * @return the bytes.
	 * @throws IllegalArgumentException if {@param s} is not a hex string of even length.
	 */
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		if (len % 2 != 0)
			throw new IllegalArgumentException("Odd hex string length: " + len + ".");
		byte[] res = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			int hi = Character.digit(s.charAt(i), 16);
			int lo = Character.digit(s.charAt(i + 1), 16);
			if (hi < 0 || lo < 0)
				throw new IllegalArgumentException("Not a hex string: " + s + ".");
			res[i / 2] = (byte) ((hi << 4) | lo);
		}
		return res;
	}

	/**
	 * Converts bytes to an upper-case hex string.
	 * @param b - bytes.
	 * @return hex string, two digits a byte.
	 */
	public static String bytes2Hex(byte[] b) {
		char[] res = new char[b.length * 2];
		for (int i = 0; i < b.length; i++) {
			res[2 * i] = HEX[(b[i] >> 4) & 0x0F];
			res[2 * i + 1] = HEX[b[i] & 0x0F];
		}
		return new String(res);
	}
}

package by.peltelin.crypto.pkcs11.provider;

/**
 * Converts attribute values between the token's little-endian byte order and Java's big-endian
 * order, and aligns bit strings whose length is not a multiple of eight.
 */
public class AttributeConverter {

	private AttributeConverter() {
	}

	/**
	 * Reads an integer stored little-endian (the token's native order) from up to four bytes.
	 */
	public static int getInt(byte[] value) {
		int result = 0;
		for (int i = Math.min(value.length, 4) - 1; i >= 0; i--) {
			result = (result << 8) | (value[i] & 0xFF);
		}
		return result;
	}

	/**
	 * Reverses the byte order in place.
	 */
	public static void reverse(byte[] data) {
		for (int i = 0, j = data.length - 1; i < j; i++, j--) {
			byte b = data[i];
			data[i] = data[j];
			data[j] = b;
		}
	}

	/**
	 * Shifts the whole array, seen as one big-endian number, right by the given number of bits
	 * (0..7), in place.
	 */
	public static void shiftRight(byte[] data, int bits) {
		if (bits <= 0) {
			return;
		}
		for (int i = data.length - 1; i >= 0; i--) {
			int high = i > 0 ? (data[i - 1] & 0xFF) << (8 - bits) : 0;
			data[i] = (byte) (((data[i] & 0xFF) >>> bits) | high);
		}
	}

	/**
	 * Shifts the whole array, seen as one big-endian number, left by the given number of bits
	 * (0..7), in place.
	 */
	public static void shiftLeft(byte[] data, int bits) {
		if (bits <= 0) {
			return;
		}
		for (int i = 0; i < data.length; i++) {
			int low = i < data.length - 1 ? (data[i + 1] & 0xFF) >>> (8 - bits) : 0;
			data[i] = (byte) (((data[i] & 0xFF) << bits) | low);
		}
	}

	/**
	 * Number of unused bits at the end of the array when it holds a bit string of the given
	 * length.
	 */
	public static int getOffset(byte[] data, int bitLength) {
		return data.length * 8 - bitLength;
	}
}

package by.peltelin.crypto.avcj.belt;

import java.util.Arrays;

/**
 * belt-keyrep (STB 34.101.31): derives a key from a key, a 12-byte level and a 16-byte header.
 */
public class BeltKeyRep {

	private BeltKeyRep() {
	}

	/**
	 * Derives a key.
	 * @param key - source key, 16, 24 or 32 bytes.
	 * @param level - level; its first 12 bytes are used.
	 * @param header - 16-byte header.
	 * @param bits - length of the new key in bits: 128, 192 or 256, not above that of key.
	 * @return the new key, bits / 8 bytes.
	 * @throws IllegalArgumentException on unsupported lengths.
	 */
	public static byte[] rep(byte[] key, byte[] level, byte[] header, int bits) {
		int n = key.length * 8;
		if (bits > n || (n != 128 && n != 192 && n != 256) || (bits != 128 && bits != 192 && bits != 256))
			throw new IllegalArgumentException("Unsupported key lengths: " + n + ", " + bits + ".");
		// The constant r is the 4 bytes of H at 4 * (n - 128) / 8 + 2 * (bits - 128) / 8.
		int rOff = (n - 128) / 2 + (bits - 128) / 4;
		byte[] x = new byte[32];
		System.arraycopy(Belt.H, rOff, x, 0, 4);
		System.arraycopy(level, 0, x, 4, 12);
		System.arraycopy(header, 0, x, 16, 16);
		int[] k = Belt.expandKey(key);
		byte[] h = new byte[32];
		for (int i = 0; i < 8; i++)
			Belt.putInt(k[i], h, 4 * i);
		Belt.compress(x, 0, h, null);
		Arrays.fill(k, 0);
		return Arrays.copyOf(h, bits / 8);
	}
}

package by.peltelin.crypto.avcj.belt;

import java.util.Arrays;

/**
 * Key unwrapping of belt-keywrap (STB 34.101.31).
 */
public class BeltKeyUnWrap {

	private int[] k;
	private final byte[] iv = new byte[16];

	public BeltKeyUnWrap() {
	}

	/**
	 * Sets the wrapping key and the expected header.
	 * @param key - belt key.
	 * @param iv - 16-byte header.
	 */
	public void init(BeltKey key, byte[] iv) {
		k = key.k.clone();
		System.arraycopy(iv, 0, this.iv, 0, 16);
	}

	/**
	 * Unwraps len bytes at off and writes the len - 16 bytes of the key to dst at dstOff.
	 * @param src - wrapped key.
	 * @param off - offset of the wrapped key.
	 * @param len - length of the wrapped key, at least 32.
	 * @param dst - destination.
	 * @param dstOff - offset in dst.
	 * @return false (and nothing written) if the wrapped key is too short or its header differs.
	 */
	public boolean UnWrapTo(byte[] src, int off, int len, byte[] dst, int dstOff) {
		if (len < 32)
			return false;
		byte[] y = Arrays.copyOfRange(src, off, off + len);
		Belt.wblockDecrypt(k, y, 0, len);
		int diff = 0;
		for (int i = 0; i < 16; i++)
			diff |= y[len - 16 + i] ^ iv[i];
		if (diff == 0)
			System.arraycopy(y, 0, dst, dstOff, len - 16);
		Arrays.fill(y, (byte) 0);
		return diff == 0;
	}

	/**
	 * Wipes the key.
	 */
	public void clean() {
		if (k != null)
			Arrays.fill(k, 0);
		Arrays.fill(iv, (byte) 0);
	}
}

package by.peltelin.crypto.avcj.belt;

import java.util.Arrays;

/**
 * belt-keywrap (STB 34.101.31): wraps a key X with the header I as belt-wblock(X || I).
 */
public class BeltKeyWrap {

	private int[] k;
	private final byte[] iv = new byte[16];

	public BeltKeyWrap() {
	}

	/**
	 * Sets the wrapping key and the header.
	 * @param key - belt key.
	 * @param iv - 16-byte header.
	 */
	public void init(BeltKey key, byte[] iv) {
		k = key.k.clone();
		System.arraycopy(iv, 0, this.iv, 0, 16);
	}

	/**
	 * Wraps x and writes x.length + 16 bytes to dst at dstOff.
	 * @param x - key to wrap, at least 16 bytes.
	 * @param iv - 16-byte header, or null for the header given to init.
	 * @param dst - destination.
	 * @param dstOff - offset in dst.
	 */
	public void WrapTo(byte[] x, byte[] iv, byte[] dst, int dstOff) {
		byte[] y = Arrays.copyOf(x, x.length + 16);
		System.arraycopy(iv != null ? iv : this.iv, 0, y, x.length, 16);
		Belt.wblockEncrypt(k, y, 0, y.length);
		System.arraycopy(y, 0, dst, dstOff, y.length);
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

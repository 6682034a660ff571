package by.peltelin.crypto.avcj.belt;

import java.util.Arrays;

/**
 * belt-ctr (STB 34.101.31): encryption in counter mode; the same call decrypts.
 */
public class BeltCTR {

	private int[] k;
	private final byte[] s = new byte[16];
	private final byte[] gamma = new byte[16];
	private int used = 16;

	public BeltCTR() {
	}

	/**
	 * Sets the key.
	 * @param key - belt key.
	 */
	public void init(BeltKey key) {
		k = key.k.clone();
	}

	/**
	 * Starts a new stream from the 16-byte start value at the head of iv.
	 * @param iv - start value.
	 */
	public void reset(byte[] iv) {
		reset(iv, 0);
	}

	/**
	 * Starts a new stream from the 16-byte start value at off.
	 * @param buf - array holding the start value.
	 * @param off - offset of the start value.
	 */
	public void reset(byte[] buf, int off) {
		System.arraycopy(buf, off, s, 0, 16);
		Belt.encrypt(k, s, 0);
		used = 16;
	}

	/**
	 * Encrypts (or decrypts) len bytes at off in place.
	 * @param buf - data.
	 * @param off - start offset.
	 * @param len - number of bytes.
	 */
	public void update(byte[] buf, int off, int len) {
		for (int i = 0; i < len; i++) {
			if (used == 16) {
				// s <- s + 1 mod 2^128
				for (int j = 0; j < 16 && ++s[j] == 0; j++)
					;
				System.arraycopy(s, 0, gamma, 0, 16);
				Belt.encrypt(k, gamma, 0);
				used = 0;
			}
			buf[off + i] ^= gamma[used++];
		}
	}

	/**
	 * Encrypts (or decrypts) the whole of buf in place.
	 * @param buf - data.
	 */
	public void update(byte[] buf) {
		update(buf, 0, buf.length);
	}

	/**
	 * Wipes the key and the state.
	 */
	public void clean() {
		if (k != null)
			Arrays.fill(k, 0);
		Arrays.fill(s, (byte) 0);
		Arrays.fill(gamma, (byte) 0);
		used = 16;
	}
}

package by.peltelin.crypto.avcj.belt;

import java.util.Arrays;

/**
 * belt-mac (STB 34.101.31): an 8-byte imitation insert of data under a belt key.
 */
public class BeltMac {

	private int[] k;
	private final byte[] r = new byte[16];
	private final byte[] s = new byte[16];
	private final byte[] buf = new byte[16];
	private int bufLen;

	public BeltMac() {
	}

	/**
	 * Sets the key and starts a new value.
	 * @param key - belt key.
	 */
	public void init(BeltKey key) {
		k = key.k.clone();
		Arrays.fill(r, (byte) 0);
		Belt.encrypt(k, r, 0);
		reset();
	}

	/**
	 * Starts a new value under the same key.
	 */
	public void reset() {
		Arrays.fill(s, (byte) 0);
		bufLen = 0;
	}

	/**
	 * Adds data.
	 * @param data - data.
	 * @param off - start offset.
	 * @param len - number of bytes.
	 */
	public void update(byte[] data, int off, int len) {
		while (len > 0) {
			// The last block is held back: it is processed apart at the end.
			if (bufLen == 16) {
				Belt.xor(s, 0, buf, 0, 16);
				Belt.encrypt(k, s, 0);
				bufLen = 0;
			}
			int n = Math.min(len, 16 - bufLen);
			System.arraycopy(data, off, buf, bufLen, n);
			bufLen += n;
			off += n;
			len -= n;
		}
	}

	private byte[] mac() {
		byte[] t = s.clone();
		byte[] last = Arrays.copyOf(buf, 16);
		int r1 = Belt.getInt(r, 0), r2 = Belt.getInt(r, 4), r3 = Belt.getInt(r, 8), r4 = Belt.getInt(r, 12);
		byte[] phi = new byte[16];
		if (bufLen == 16) {
			Belt.putInt(r2, phi, 0);
			Belt.putInt(r3, phi, 4);
			Belt.putInt(r4, phi, 8);
			Belt.putInt(r1 ^ r2, phi, 12);
		} else {
			last[bufLen] = (byte) 0x80;
			Arrays.fill(last, bufLen + 1, 16, (byte) 0);
			Belt.putInt(r1 ^ r4, phi, 0);
			Belt.putInt(r1, phi, 4);
			Belt.putInt(r2, phi, 8);
			Belt.putInt(r3, phi, 12);
		}
		Belt.xor(t, 0, last, 0, 16);
		Belt.xor(t, 0, phi, 0, 16);
		Belt.encrypt(k, t, 0);
		return Arrays.copyOf(t, 8);
	}

	/**
	 * Writes the 8-byte value of the data added so far.
	 * @param dst - destination.
	 * @param off - offset in dst.
	 */
	public void hmacCopy(byte[] dst, int off) {
		System.arraycopy(mac(), 0, dst, off, 8);
	}

	/**
	 * Checks an 8-byte value against the data added so far.
	 * @param src - array holding the value.
	 * @param off - offset of the value.
	 * @return true if the values are equal.
	 */
	public boolean hmacEquals(byte[] src, int off) {
		byte[] m = mac();
		int diff = 0;
		for (int i = 0; i < 8; i++)
			diff |= m[i] ^ src[off + i];
		return diff == 0;
	}

	/**
	 * Wipes the key and the state.
	 */
	public void clean() {
		if (k != null)
			Arrays.fill(k, 0);
		Arrays.fill(r, (byte) 0);
		Arrays.fill(s, (byte) 0);
		Arrays.fill(buf, (byte) 0);
		bufLen = 0;
	}
}

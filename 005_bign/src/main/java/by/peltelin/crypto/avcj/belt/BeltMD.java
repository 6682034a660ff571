package by.peltelin.crypto.avcj.belt;

import java.util.Arrays;

/**
 * belt-hash (STB 34.101.31), a 32-byte digest.
 */
public class BeltMD {

	private final byte[] h = Arrays.copyOf(Belt.H, 32);
	private final byte[] s = new byte[16];
	private final byte[] buf = new byte[32];
	private int bufLen;
	private long bitLen;

	public BeltMD() {
	}

	/**
	 * Adds data to the hash.
	 * @param data - data.
	 * @param off - start offset.
	 * @param len - number of bytes.
	 */
	public void update(byte[] data, int off, int len) {
		bitLen += 8L * len;
		while (len > 0) {
			int n = Math.min(len, 32 - bufLen);
			System.arraycopy(data, off, buf, bufLen, n);
			bufLen += n;
			off += n;
			len -= n;
			if (bufLen == 32) {
				Belt.compress(buf, 0, h, s);
				bufLen = 0;
			}
		}
	}

	/**
	 * Returns the digest of the data added so far; the hash can go on afterwards.
	 * @return 32-byte digest.
	 */
	public byte[] getDigest() {
		byte[] hh = h.clone();
		byte[] ss = s.clone();
		if (bufLen > 0) {
			byte[] last = Arrays.copyOf(buf, 32);
			Arrays.fill(last, bufLen, 32, (byte) 0);
			Belt.compress(last, 0, hh, ss);
		}
		byte[] x = new byte[32];
		for (int i = 0; i < 8; i++)
			x[i] = (byte) (bitLen >>> (8 * i));
		System.arraycopy(ss, 0, x, 16, 16);
		Belt.compress(x, 0, hh, null);
		return hh;
	}

	/**
	 * Writes the 32-byte digest to the start of dst.
	 * @param dst - destination, at least 32 bytes.
	 */
	public void copyDigest(byte[] dst) {
		System.arraycopy(getDigest(), 0, dst, 0, 32);
	}
}

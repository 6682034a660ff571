package by.peltelin.crypto.math;

import java.math.BigInteger;

/**
 * A mutable non-negative big integer. Octet forms are little-endian; arithmetic works in place
 * and returns this.
 */
public class AvmBig {

	BigInteger v;

	public AvmBig() {
		v = BigInteger.ZERO;
	}

	/**
	 * @param le - value as a little-endian octet string.
	 */
	public AvmBig(byte[] le) {
		v = fromLe(le, 0, le.length);
	}

	public AvmBig(AvmBig a) {
		v = a.v;
	}

	static BigInteger fromLe(byte[] b, int off, int len) {
		byte[] be = new byte[len + 1];
		for (int i = 0; i < len; i++)
			be[len - i] = b[off + i];
		return new BigInteger(be);
	}

	/** Writes the low len bytes of v little-endian at off. */
	static void toLe(BigInteger v, byte[] dst, int off, int len) {
		byte[] be = v.toByteArray();
		for (int i = 0; i < len; i++)
			dst[off + i] = i < be.length ? be[be.length - 1 - i] : 0;
	}

	static int byteLen(BigInteger v) {
		return Math.max(1, (v.bitLength() + 7) / 8);
	}

	public AvmBig fromLeBytes(byte[] le) {
		return fromLeBytes(le, 0, le.length);
	}

	public AvmBig fromLeBytes(byte[] src, int off, int len) {
		v = fromLe(src, off, len);
		return this;
	}

	/**
	 * @return the value as a little-endian octet string of the least length (at least 1).
	 */
	public byte[] toLeBytes() {
		byte[] res = new byte[byteLen(v)];
		toLe(v, res, 0, res.length);
		return res;
	}

	/**
	 * Writes the value as a little-endian octet string of the least length (at least 1).
	 * @return the number of bytes written.
	 */
	public int copyToLeBytes(byte[] dst, int off) {
		int len = byteLen(v);
		toLe(v, dst, off, len);
		return len;
	}

	public AvmBig assign(BigInteger a) {
		v = a;
		return this;
	}

	public int compareTo(AvmBig a) {
		return v.compareTo(a.v);
	}

	public int compareTo(BigInteger a) {
		return v.compareTo(a);
	}

	public boolean isZero() {
		return v.signum() == 0;
	}

	public AvmBig add(AvmBig a) {
		v = v.add(a.v);
		return this;
	}

	/** this -= a; the caller keeps the result non-negative. */
	public AvmBig sub(AvmBig a) {
		v = v.subtract(a.v);
		return this;
	}

	public AvmBig mul(AvmBig a) {
		v = v.multiply(a.v);
		return this;
	}

	public AvmBig mod(AvmBig m) {
		v = v.mod(m.v);
		return this;
	}

	/** this += 2^k. */
	public AvmBig add2b(int k) {
		v = v.add(BigInteger.ONE.shiftLeft(k));
		return this;
	}
}

package by.peltelin.crypto.math;

import java.math.BigInteger;

/**
 * An element of a prime field. Arithmetic works in place and returns this.
 */
public class PrimeFieldElem {

	private final PrimeField pf;
	BigInteger v;

	PrimeFieldElem(PrimeField pf, BigInteger v) {
		this.pf = pf;
		this.v = v;
	}

	/** this = a mod p. */
	public PrimeFieldElem assign(AvmBig a) {
		v = a.v.mod(pf.getP());
		return this;
	}

	public PrimeFieldElem assign(PrimeFieldElem a) {
		v = a.v;
		return this;
	}

	public PrimeFieldElem sqr() {
		v = v.multiply(v).mod(pf.getP());
		return this;
	}

	public PrimeFieldElem add(PrimeFieldElem a) {
		v = v.add(a.v).mod(pf.getP());
		return this;
	}

	public PrimeFieldElem mul(PrimeFieldElem a) {
		v = v.multiply(a.v).mod(pf.getP());
		return this;
	}

	public PrimeFieldElem pow(AvmBig e) {
		v = v.modPow(e.v, pf.getP());
		return this;
	}

	/**
	 * @return the value as a little-endian octet string of len bytes.
	 */
	public byte[] toLeBytes(int len) {
		byte[] res = new byte[len];
		AvmBig.toLe(v, res, 0, len);
		return res;
	}

	/**
	 * Writes the value little-endian, {@link PrimeField#getElemBytes()} bytes at off.
	 */
	public void copyLeBytes(byte[] dst, int off) {
		AvmBig.toLe(v, dst, off, pf.getElemBytes());
	}
}

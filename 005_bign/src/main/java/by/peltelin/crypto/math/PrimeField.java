package by.peltelin.crypto.math;

import java.math.BigInteger;

/**
 * The prime field GF(p).
 */
public class PrimeField {

	private final BigInteger p;
	private final int elemBytes;

	/**
	 * @param p - modulus as a little-endian octet string.
	 */
	public PrimeField(byte[] p) {
		this.p = AvmBig.fromLe(p, 0, p.length);
		elemBytes = (this.p.bitLength() + 7) / 8;
	}

	public BigInteger getP() {
		return p;
	}

	/**
	 * @return the length of an element's octet string.
	 */
	public int getElemBytes() {
		return elemBytes;
	}

	/**
	 * @return a new element, zero.
	 */
	public PrimeFieldElem newElem() {
		return new PrimeFieldElem(this, BigInteger.ZERO);
	}
}

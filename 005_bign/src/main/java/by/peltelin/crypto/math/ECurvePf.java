package by.peltelin.crypto.math;

import java.math.BigInteger;

/**
 * The elliptic curve y^2 = x^3 + ax + b over a prime field.
 */
public class ECurvePf {

	private final PrimeField pf;
	private final PrimeFieldElem a;
	private final PrimeFieldElem b;

	/**
	 * @param pf - the field.
	 * @param a - coefficient a, little-endian.
	 * @param b - coefficient b, little-endian.
	 */
	public ECurvePf(PrimeField pf, byte[] a, byte[] b) {
		this.pf = pf;
		this.a = pf.newElem().assign(new AvmBig(a));
		this.b = pf.newElem().assign(new AvmBig(b));
	}

	public PrimeField getPf() {
		return pf;
	}

	public PrimeFieldElem getA() {
		return a;
	}

	public PrimeFieldElem getB() {
		return b;
	}

	/**
	 * @return a new point, the point at infinity.
	 */
	public ECurvePfPoint newPoint() {
		return new ECurvePfPoint(this);
	}

	/**
	 * @param x - x coordinate, little-endian (an empty array is 0).
	 * @param y - y coordinate, little-endian.
	 * @return the point, or null if the coordinates are not below p or not on the curve.
	 */
	public ECurvePfPoint newPoint(byte[] x, byte[] y) {
		return newPoint(AvmBig.fromLe(x, 0, x.length), AvmBig.fromLe(y, 0, y.length));
	}

	/**
	 * @return the point (x, y), or null if it is not on the curve.
	 */
	public ECurvePfPoint newPoint(PrimeFieldElem x, PrimeFieldElem y) {
		return newPoint(x.v, y.v);
	}

	private ECurvePfPoint newPoint(BigInteger x, BigInteger y) {
		BigInteger p = pf.getP();
		if (x.compareTo(p) >= 0 || y.compareTo(p) >= 0)
			return null;
		if (!y.multiply(y).subtract(x.multiply(x).add(a.v).multiply(x)).subtract(b.v).mod(p).equals(BigInteger.ZERO))
			return null;
		ECurvePfPoint res = new ECurvePfPoint(this);
		res.set(x, y);
		return res;
	}
}

/*
 * Keeps an affine point, or infinity, and changes it in place: add uses the chord-and-tangent
 * slope with inverses mod p, and multiply reuses add for both doubling and adding.
 */
package by.peltelin.crypto.math;

import java.math.BigInteger;

/**
 * A point of an {@link ECurvePf} in affine coordinates. Arithmetic works in place and returns
 * this.
 */
public class ECurvePfPoint {

	private static final BigInteger TWO = BigInteger.valueOf(2);
	private static final BigInteger THREE = BigInteger.valueOf(3);

	private final ECurvePf curve;
	private BigInteger x;
	private BigInteger y;
	private boolean inf = true;

	ECurvePfPoint(ECurvePf curve) {
		this.curve = curve;
	}

	void set(BigInteger x, BigInteger y) {
		this.x = x;
		this.y = y;
		inf = false;
	}

	public ECurvePf getCurve() {
		return curve;
	}

	public boolean isInf() {
		return inf;
	}

	public PrimeFieldElem getX() {
		return new PrimeFieldElem(curve.getPf(), inf ? BigInteger.ZERO : x);
	}

	public PrimeFieldElem getY() {
		return new PrimeFieldElem(curve.getPf(), inf ? BigInteger.ZERO : y);
	}

	public ECurvePfPoint assign(ECurvePfPoint a) {
		x = a.x;
		y = a.y;
		inf = a.inf;
		return this;
	}

	/** this += a. */
	public ECurvePfPoint add(ECurvePfPoint a) {
		if (a.inf)
			return this;
		if (inf)
			return assign(a);
		BigInteger p = curve.getPf().getP();
		BigInteger l;
		if (x.equals(a.x)) {
			// Equal x with unequal y, or doubling with y zero, gives infinity; 2y would have no
			// inverse.
			if (!y.equals(a.y) || y.signum() == 0) {
				inf = true;
				return this;
			}
			l = x.multiply(x).multiply(THREE).add(curve.getA().v).multiply(y.multiply(TWO).modInverse(p)).mod(p);
		} else {
			l = a.y.subtract(y).multiply(a.x.subtract(x).modInverse(p)).mod(p);
		}
		BigInteger x3 = l.multiply(l).subtract(x).subtract(a.x).mod(p);
		// Uses the old x, so x is replaced only after y is computed.
		y = l.multiply(x.subtract(x3)).subtract(y).mod(p);
		x = x3;
		return this;
	}

	/** this = k * this. */
	public ECurvePfPoint multiply(AvmBig k) {
		// Keeps the start value, as this becomes the running sum from infinity; k = 5 (binary 101)
		// goes P, 2P, 4P, 5P, and k = 0 leaves infinity.
		ECurvePfPoint base = new ECurvePfPoint(curve).assign(this);
		inf = true;
		for (int i = k.v.bitLength() - 1; i >= 0; i--) {
			add(this);
			if (k.v.testBit(i))
				add(base);
		}
		return this;
	}
}

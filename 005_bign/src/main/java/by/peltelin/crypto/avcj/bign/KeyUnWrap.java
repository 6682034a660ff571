/*
 * Recovers a key wrapped by KeyWrap. init must run first: it sets the private key and copies 16
 * bytes of iv. UnWrap reads the leading x-coordinate, rebuilds point R from it, and builds a belt
 * key from the x of R times the private key. It then unwraps the rest with that key. It returns
 * null on short input, x not below p, a point not on the curve, or a failed unwrap.
 */
package by.peltelin.crypto.avcj.bign;

import by.peltelin.crypto.avcj.belt.BeltKey;
import by.peltelin.crypto.avcj.belt.BeltKeyUnWrap;
import by.peltelin.crypto.math.AvmBig;
import by.peltelin.crypto.math.ECurvePfPoint;
import by.peltelin.crypto.math.PrimeFieldElem;

import java.math.BigInteger;

public class KeyUnWrap {
	private final Prms prms;
	private PrvKey pk;
	private final byte[] iv = new byte[16];

	public KeyUnWrap(Prms prms) {
		this.prms = prms;
	}

	public void init(byte[] d, byte[] iv) {
		this.pk= new PrvKey(prms, d);
		System.arraycopy(iv, 0, this.iv, 0, 16);
	}

	public final byte[] UnWrap(byte[] y) {
		int sz2l = this.prms.getCurve().getPf().getElemBytes();
		// The input must hold one field element plus at least 32 wrapped bytes.
		if (y.length < sz2l + 32)
			return null;
		AvmBig X = new AvmBig().fromLeBytes(y, 0, sz2l);
		if (X.compareTo(this.prms.getCurve().getPf().getP()) >= 0)
			return null;
		PrimeFieldElem Xr = this.prms.getCurve().getPf().newElem().assign(X);
		PrimeFieldElem Yr = this.prms.getCurve().getPf().newElem();
		// Y is recovered as (x^3 + a*x + b)^((p+1)/4)
		Yr.assign(Xr).sqr().add(this.prms.getCurve().getA()).mul(Xr).add(this.prms.getCurve().getB());
		// X is reused to hold the exponent (p+1)/4 for the root.
		X.assign(this.prms.getCurve().getPf().getP().add(BigInteger.ONE).shiftRight(2));
		Yr.pow(X);
		ECurvePfPoint R = this.prms.getCurve().newPoint(Xr, Yr);
		// This is null when the recovered y does not put the point on the curve.
		if (R == null)
			return null;
		byte[] thetta = R.multiply(this.pk.getValue()).getX().toLeBytes(32);
		BeltKey th = new BeltKey(thetta);
		BeltKeyUnWrap uwrp = new BeltKeyUnWrap();
		uwrp.init(th, iv);
		int len = y.length - sz2l ;
		// The unwrapped key is 16 bytes shorter than the wrapped part.
		int yLen = len - 16;
		byte[]  y1= new byte[yLen];
		if (!uwrp.UnWrapTo(y, sz2l, len, y1, 0)) {
			uwrp.clean();
			return null;
		} else {
			uwrp.clean();
			return  y1;
		}
	}
}

package by.peltelin.crypto.avcj.bign;

import by.peltelin.crypto.math.AvmBig;
import by.peltelin.crypto.math.ECurvePfPoint;

public class KeyPairGenerator {

	private final Prms prms;

	/** Constructor. Creates a new generator for the given params.
	 * @param prms - a parameters.
	 */
	public KeyPairGenerator(Prms prms) {
		this.prms =  prms;
	}

	/** Generates new keypair.
	 * @param rndDu - private key value
	 * @return a new {@link KeyPair} or <i>null</i> if {@param rndDu} is an incorrect value (zero or not less than q).
	 */
	public KeyPair generateKeyPair(byte[] rndDu) {
		// A null return rather than an exception lets callers such as KeyWrap report an unusable
		// random value as a plain failure.
		AvmBig d = new AvmBig(rndDu);
		if (d.compareTo(this.prms.getQ()) >= 0 || d.isZero())  {
			return null;
		}
		// The point is built on a fresh instance so that multiply, which works in place, leaves
		// the shared base point G unchanged.
		ECurvePfPoint Y = this.prms.getCurve().newPoint();
		Y.assign(this.prms.getG()).multiply(d);
		return new KeyPair(this.prms, d, Y);
	}
}

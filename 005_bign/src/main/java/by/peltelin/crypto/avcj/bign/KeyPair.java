package by.peltelin.crypto.avcj.bign;

import by.peltelin.crypto.math.AvmBig;
import by.peltelin.crypto.math.ECurvePfPoint;

/**
 * Bign key pair.
 */

public class KeyPair {

	/**
	 * Both keys built by the constructor share this one Prms instance.
	 */
	private final PrvKey prvKey;
	private final Prms prms;
	private final PubKey pubKey;

	/**
	 * Routing d and Y through PrvKey and PubKey applies their checks: d must be nonzero and below
	 * q, and Y must lie on the curve of prms.
	 */
	KeyPair(Prms prms, AvmBig d, ECurvePfPoint Y) {
		this.prms = prms;
		this.prvKey = new PrvKey(this.prms, d);
		this.pubKey = new PubKey(this.prms, Y);
	}

	/**
	 * Returns the public key
	 * @return - public key.
	 */
	public final PubKey getPublic() {
		return pubKey;
	}

	/**
	 * Returns the private key
	 * @return - private key.
	 */
	public final PrvKey getPrivate() {
		return prvKey;
	}
}

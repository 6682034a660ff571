package by.peltelin.crypto.avcj.bign;

import by.peltelin.crypto.avcj.utils.HexBytesCvt;
import by.peltelin.crypto.math.AvmBig;
import by.peltelin.crypto.math.ECurvePf;
import by.peltelin.crypto.math.ECurvePfPoint;
import by.peltelin.crypto.math.PrimeField;

/**
 * Bign parameters.
 */
public class Prms {

	private final ECurvePf curve;
	private final ECurvePfPoint g;
	/**
	 * This field is not final or private, so package code can replace q after construction.
	 */
	AvmBig q;
	private final int l;
	private final int pubKeySize;
	private final int prvKeySize;

	/**
	 * Constructor. Creates new bign-parameters for given modulo p ,
	 * EC params a and b, subgroup cardinality q and base point G,
	 * specified in hex. format.
	 * 
	 * @param p
	 *            - P-parameter
	 * @param a
	 *            - A-parameter
	 * @param b
	 *            - B-parameter
	 * @param q
	 *            - Q-parameter
	 * @param yg
	 *            - Y-coord of the base point.
	 * @throws IllegalArgumentException if base point {@param yg} is not on the curve.
	 */
	public Prms(String p, String a, String b, String q, String yg) {
		// All five hex strings are decoded to bytes and passed to the byte-array constructor.
		this(HexBytesCvt.hexStringToByteArray(p), HexBytesCvt.hexStringToByteArray(a),
				HexBytesCvt.hexStringToByteArray(b), HexBytesCvt.hexStringToByteArray(q), HexBytesCvt.hexStringToByteArray(yg));
	}

	/**
	 * Constructor. Creates new bign-parameters for given modulo p,
	 * EC params a and b, 
	 * subgroup cardinality q and base point G
	 * from octet strings.
	 * 
	 * @param p
	 *            - P-parameter
	 * @param a
	 *            - A-parameter
	 * @param b
	 *            - B-parameter
	 * @param q
	 *            - Q-parameter
	 * @param yg
	 *            - Y-coord of the base point.
	 * @throws IllegalArgumentException
	 *             if base point {@param yg} is not on the curve.
	 */
	Prms(byte[] p, byte[] a, byte[] b, byte[] q, byte[] yg) {

		final PrimeField pf = new PrimeField(p);
		curve = new ECurvePf(pf, a, b);
		this.q = new AvmBig(q);
		// The base point is built from yg alone. A null result means yg gives no point on the
		// curve.
		g = curve.newPoint(new byte[0], yg);
		if (g == null) {
			throw new IllegalArgumentException("Point G= (0," + HexBytesCvt.bytes2Hex(yg) + ") not on the curve.");
		}
        // l is half the bit length of p. For a 256-bit p this gives l = 128, a 64-byte public key
        // and a 32-byte private key.
        this.l = (pf.getP().bitLength()) / 2;
        pubKeySize = l/2;
        prvKeySize = l/4;
    }

	public final int getL() {
		return l;
	}

	public final int getPubKeySize() {
		return pubKeySize;
	}

	public final int getPrvKeySize() {
		return prvKeySize;
	}

	public final AvmBig getQ() {
		return q;
	}

	public final ECurvePfPoint getG() {
		return g;
	}

	public final ECurvePf getCurve() {
		return curve;
	}

	public final int getSignSize() {
		// This is 3l bits rounded up to bytes. For l = 128 it gives 48 bytes: 16 for s0 and 32 for
		// s1.
		return (3 * l + 7) / 8;
	}

}

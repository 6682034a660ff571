package by.peltelin.crypto.avcj.bign;

import by.peltelin.crypto.avcj.utils.HexBytesCvt;
import by.peltelin.crypto.math.ECurvePfPoint;

import java.util.Arrays;

/**
* Bign public key.
*/
 public class PubKey {

	private ECurvePfPoint y;

	final Prms prms;

    /**
     * Constructor.
     * @param prms - bign parameters.
     * @param Y - public key value
     * @throws IllegalArgumentException if {@param Y} belongs to a curve other than the one of {@param prms}.
     */
     PubKey(Prms prms, ECurvePfPoint Y) {

		// prms is assigned inside the condition. The curves are compared by reference, so an equal
		// but separate curve object is rejected.
		if (Y.getCurve() != (this.prms = prms).getCurve())
			throw new IllegalArgumentException("Key the curves do not match.");
		// The point is copied into a new one, so later changes to the caller's Y do not alter the
		// key.
		y = Y.getCurve().newPoint();
		y.assign(Y);
	}
    /**
     * Constructor.
     *  Creates public key from octet string (LE-byte-order).
     * @param prms - bign parameters.
     * @param y - public key encoded as a {@link Prms#getPubKeySize() l/2}-octet string (LE-byte-order).
     */
	public PubKey(Prms prms, byte[] y) {
	    this.prms = prms;
		// Input whose length differs from getPubKeySize() is rejected here.
		if(prms.getPubKeySize() != y.length)
			throw new IllegalArgumentException("Can't create public key, len="+y.length+", must be "+prms.getPubKeySize()+".") ;
		int sz= this.prms.getCurve().getPf().getElemBytes();
		// The encoding is x||y, each coordinate taking elemBytes bytes.
		this.y = prms.getCurve().newPoint(Arrays.copyOf(y, sz), Arrays.copyOfRange(y, sz, 2*sz));
		if(this.y== null)
			throw new IllegalArgumentException("Can't create public key, the point is not on the curve. (" +
                                                     HexBytesCvt.bytes2Hex(y) + ").");
	}

     /**
     * Returns a public key value.
     * @return a value of the public key.
     */
	public final ECurvePfPoint getValue() {
		return y;
	}

	/**
	 * Returns an octet string (LE-byte-order) with  pair of x,y coordinates,
	 * 	encoded as (x||y), each coordinate as a little-endian octet string.
	 * @return  public key value.
	 */
	public final byte[] getLeBytes() {
		// This assumes 2*elemBytes equals getPubKeySize(), for example 64 bytes for a 256-bit p.
		byte[] res= new byte[prms.getPubKeySize()];
		y.getX().copyLeBytes(res, 0);
		y.getY().copyLeBytes(res, y.getCurve().getPf().getElemBytes());
		return res;
	}

	public final Prms getPrms() {
		return prms;
	}
}

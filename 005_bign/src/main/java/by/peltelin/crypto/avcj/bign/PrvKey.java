package by.peltelin.crypto.avcj.bign;

import by.peltelin.crypto.math.AvmBig;

import java.util.Arrays;

/**
* Bign private key.
*/

public class PrvKey {

	private final AvmBig d;

	private final Prms prms;

	/**
	 * Constructor. 
	 * Sets the private key value.
	 * @param prms - bign parameters.
	 * @param d - private key.
	 * @throws IllegalArgumentException if {@code d} is zero or not less than {@code q}.
	 */
	PrvKey(Prms prms, AvmBig d) {
		// Valid private keys lie in 1..q-1.
		if(d.isZero())
			throw new IllegalArgumentException("Private key can't be zero.");
		if(d.compareTo(prms.getQ()) >= 0)
			throw new IllegalArgumentException("Private key value must be less then Q.");
		this.prms = prms;
		this.d = new AvmBig(d);
	}

	/**
	 * Constructor.
	 * Sets private key value.
	 * @param prms - bign parameters.
	 * @param d - private key encoded as a {@link Prms#getPrvKeySize() l/4}-octets string (LE-byte-order).
	 * @throws IllegalArgumentException if {@code d} is zero or not less than {@code q}.
	 */
	public PrvKey(Prms prms, byte[] d) {
		this.prms = prms;
		this.d = new AvmBig();
		// d is decoded little-endian. The check below rejects zero and anything not below q.
		this.d.fromLeBytes(d);
		if(this.d.compareTo(this.prms .getQ()) >= 0 || this.d.isZero())
			throw new IllegalArgumentException("Invalid length key value.") ;
	}

	/**
	 * Returns key value  in the octet-LE-order.
	 * @return  octet string contained a key value.
	 */
	public final byte[] getLeBytes() {
		return Arrays.copyOf(d.toLeBytes(), prms.getPrvKeySize());
	}

	/**
	 * Returns a private key value.
	 * @return - value of the private key.
	 */
	public final AvmBig getValue() {
		return d;
	}

	/**
	 * Returns a key parameters.
	 * @return - parameters of the key.
	 */
	public final Prms getPrms() {
		return prms;
	}
}

package by.peltelin.crypto.avcj.bign;

import by.peltelin.crypto.avcj.belt.BeltMD;
import by.peltelin.crypto.math.AvmBig;
import by.peltelin.crypto.math.ECurvePfPoint;

/**
 * Bign verification.
 */

public class Verifier {

	private static final byte[]  hOid128= {(byte)0x06, 0x09, 0x2A, 0x70, 0x00, 0x02, 0x00, 0x22, 0x65, 0x1F, 0x51};

   	private PubKey pubKey;
   	private Prms prms;
	private byte[]  hOid;

	/**
	 * Constructor. Creates a verifier for a given public key.
	 * @param key - key for verification.
	 * @throws IllegalArgumentException
	 *             - if bign parameters, contained in {@param key} are not supported.
	 */

	public Verifier(PubKey key ) {
		this.pubKey= key;
		this.prms = this.pubKey.getPrms();
		switch (this.pubKey.getPrms().getL()) {
		case 128:
			this.hOid= hOid128;
			break;
		default:
			throw new IllegalArgumentException("Illegal or unsupported level:" + this.pubKey.getPrms().getL() + ".");
		}
	}

	/**
	 * Verifies {@param s} as a digital sign for {@param data}.
	 * @param s - sign for verification.
	 * @param data - data to verification {@param s}.
	 * @return true - if verification is passed
	 * @see #verify(byte[],byte[],int)
	 *
	 */

	public boolean verify(byte[] s, byte[] data) {
		return verify(s, data, 0);
	}
	/**
	 * Verifies {@param S} as a digital sign for {@param data}, starting from {@param pos} offset.
	 * @param s - sign for verification.
	 * @param data - data to verify {@param s}.
	 * @param pos - the start position in the data {@param data} to verify.
	 * @return true - if verification is passed.
	 * @throws IllegalArgumentException - if {@param data} has invalid length.
	 */

	public boolean verify(byte[] s, byte[] data, int pos) {

		int  dlen = data.length-pos;
		// data at pos must hold at least (2l+7)/8 bytes of hash value. An s shorter than
		// getSignSize() bytes, which s0 and s1 are read from, fails verification.
		if(data.length-pos < (2*this.prms.getL()+7)/8 ) {
			throw new IllegalArgumentException("Verifer.Verify: Invalid data length("+dlen+").  Must be no less then"+(2*this.prms.getL()+7)/8);
		}
		if (s.length < this.prms.getSignSize())
			return false;
		AvmBig s0 = new AvmBig();
		s0.fromLeBytes(s, 0, (this.prms.getL()+7)/8);
		AvmBig s1 = new AvmBig();
		s1.fromLeBytes(s, (this.prms.getL()+7)/8, (2*this.prms.getL()+7)/8);
		// A signature with s1 not below q is rejected, matching the range Signer produces.
		if (s1.compareTo(this.prms.getQ())>=0)
			return false;
		AvmBig h = new AvmBig();
		h.fromLeBytes(data, pos, (2*this.prms.getL()+7)/8);
		// The point R = ((s1 + H) mod q)*G + (s0 + 2^l)*Q should equal the signer's k*G.
		s1.add(h).mod(this.prms.getQ());
		s0.add2b(this.prms.getL());

		ECurvePfPoint r;
		r = this.prms.getCurve().newPoint();
		r.assign(this.prms.getG()).multiply(s1);
		ECurvePfPoint q = this.prms.getCurve().newPoint();
		q.assign(this.pubKey.getValue()).multiply(s0);
		r.add(q);
		// If R is the point at infinity, it has no x coordinate to hash, so the signature fails.
		if (r.isInf())
			return false;
		byte[] r2l = r.getX().toLeBytes(this.prms.getCurve().getPf().getElemBytes());
		BeltMD md = new  BeltMD();
		md.update(this.hOid,0, this.hOid.length);
		md.update(r2l,0, r2l.length);
		md.update(data, pos, (2*this.prms.getL()+7)/8);
		byte[] dg = md.getDigest();
		// Only s0, the first (l+7)/8 bytes, is compared. s1 was already used to rebuild R.
		int len = (this.prms.getL()+7)/8 ;
		int i=0 ;
		for (; i < len; i++)
			if (dg[i] != s[i]) break ;
		return i ==  len;
	}
}

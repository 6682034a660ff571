package by.peltelin.crypto.avcj.bign;

import by.peltelin.crypto.avcj.belt.BeltMD;
import by.peltelin.crypto.math.AvmBig;
import by.peltelin.crypto.math.ECurvePfPoint;

import java.util.Arrays;

/**
 * Bign signer.
 */
public class Signer {

	private static final byte[]  hOid128= {(byte)0x06, 0x09, 0x2A, 0x70, 0x00, 0x02, 0x00, 0x22, 0x65, 0x1F, 0x51};

   	private PrvKey prvKey;
   	private Prms prms;
	private byte[]  hOid;

	/**
	 * Constructor. Creates Signer for a given private key.
	 * @param key - key to sign.
	 * @throws IllegalArgumentException
	 *             - if bign parameters, contained in {@param key} are not supported.
	 */
	public Signer(PrvKey key) {
		this.prvKey = key;
		// Only l = 128 is accepted. Any other level throws before prms is set.
		switch (prvKey.getPrms().getL()) {
			case 128:
				this.hOid= hOid128;
				this.prms= this.prvKey.getPrms();
				break;
			default:
				throw new IllegalArgumentException("Illegal or unsupported level:" + prvKey.getPrms().getL() + ".");
		}
	}

	/**
	 * Performs a principal sign opration to the {@param data}
	 * 			(with data position starts at 0).
	 * @param rnd - random value used in the sign.
	 * @param data - message to sign.
	 * @return - bign signature.
	 */

	public byte[] sign(byte[] rnd, byte[] data) {
		return sign(rnd, data, 0);
	}

	/**
	 * Performs principal sign operation to the {@param data}, starting from offset {@param pos}.
	 * @param rnd - random value used in the sign.
	 * @param data - message to sign.
	 * @param pos - the start position in the message {@param data} to begin sign.
	 * @return - bign signature, or <i>null</i> if {@param rnd} is zero or not less than q.
	 * @throws IllegalArgumentException if {@param data} has invalid length (less than (2l+7)/8)
	 */
	public byte[] sign(byte[] rnd, byte[] data, int pos) {

		int  dlen = data.length-pos;
		// data at pos must hold the hash value, (2l+7)/8 bytes (32 for l = 128). Bytes after that
		// are ignored.
		if (data.length-pos < (2*prms.getL()+7)/8) {
			throw new IllegalArgumentException("Invalid data length("+ dlen + ").  Must be no less then"
      +(2*this.prms.getL()+7)/8);
    }

		AvmBig k = new AvmBig(rnd);
		// k must lie in 1..q-1, otherwise sign returns null so the caller can draw a new value.
		if (k.compareTo(this.prms.getQ())>=0 || k.isZero())
			return null;
		ECurvePfPoint r = this.prms.getCurve().newPoint();
		r.assign(this.prms.getG()).multiply(k);

		byte[] S = new byte[this.prms.getSignSize()], r2l;
		int p= 0;
		r2l = r.getX().toLeBytes(this.prms.getCurve().getPf().getElemBytes());
		BeltMD md = new  BeltMD();
		// s0 is computed as the belt hash of the oid, R's x coordinate and the message hash.
		md.update(this.hOid,0, this.hOid.length);
		md.update(r2l,0,  r2l.length);
		md.update(data, pos, (2*this.prms.getL()+7)/8);
		// Only the first (l+7)/8 bytes of the digest are kept as s0. The rest of S is overwritten
		// by s1 or zero-filled below.
		md.copyDigest(S);
		p+= (this.prms.getL()+7)/8;
		AvmBig tmp = new AvmBig();
		tmp.fromLeBytes(S, 0, (this.prms.getL()+7)/8);
		// tmp = (s0 + 2^l) * d mod q.
		tmp.add2b(this.prms.getL());
		tmp.mul(this.prvKey.getValue());
		tmp.mod(this.prms.getQ());
		AvmBig tmp1 = new AvmBig();
		tmp1.fromLeBytes(data, pos, this.prms.getL()/4);
		// This computes k = (k - H - tmp) mod q, adding q before each subtraction that would
		// otherwise go negative.
		if (k.compareTo(tmp1)<0)
			k.add(this.prms.getQ());
		k.sub(tmp1);
		if (k.compareTo(tmp)<0)
			k.add(this.prms.getQ());
		k.sub(tmp);
		// s1 follows s0 in S. If its encoding is short, the tail is zeroed so S always has
		// getSignSize() bytes.
		p+= k.copyToLeBytes(S,p);
		if (p < this.prms.getSignSize()) {
			Arrays.fill(S, p, S.length, (byte)0);
    }
		return S;
	}
}

/*
 * Wraps key x for the holder of public key Q. init copies 16 bytes of iv and parses Q. Wrap turns
 * rnd into a one-time key pair and builds a belt key from the x of Q times its private part. The
 * output is the one-time public x followed by the belt-wrapped x, elemBytes + x.length + 16 bytes.
 * It returns null when rnd is zero or not below q.
 */
package by.peltelin.crypto.avcj.bign;

import by.peltelin.crypto.avcj.belt.BeltKey;
import by.peltelin.crypto.avcj.belt.BeltKeyWrap;
import by.peltelin.crypto.math.ECurvePfPoint;

public class KeyWrap {

	private final Prms prms;
	private PubKey Q;
	private final byte[] iv= new byte[16];

	public KeyWrap(Prms prms) {
		this.prms = prms;
	}

	/**
	 * iv must be at least 16 bytes. q must be an encoded curve point of exactly
	 * getPubKeySize() bytes, or PubKey throws.
	 */
	public final void init(byte [] q, byte[] iv) {
		System.arraycopy(iv, 0, this.iv , 0, 16);
		this.Q = new PubKey(this.prms, q);
	}

	public final byte[] Wrap(byte[] rnd, byte[] x) {
		KeyPairGenerator kpg = new KeyPairGenerator(this.prms);
		KeyPair kp = kpg.generateKeyPair(rnd);
		if (kp == null) {
			return null;
		}
		PubKey R = kp.getPublic();
		ECurvePfPoint KQ = this.prms.getCurve().newPoint().assign(this.Q.getValue()).multiply(kp.getPrivate().getValue());
		byte[] theta = KQ.getX().toLeBytes(32);
		int es = prms.getCurve().getPf().getElemBytes();
		byte[]  y = new byte[es +x.length + 16];
		R.getValue().getX().copyLeBytes(y, 0);
		BeltKey key = new BeltKey(theta);
		BeltKeyWrap kw = new BeltKeyWrap();
		kw.init(key, this.iv);
		kw.WrapTo(x, null, y, es);
		kw.clean();
		return y;
	}
}

package by.peltelin.crypto.avcj.bake.bpace;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.belt.BeltKey;
import by.peltelin.crypto.avcj.belt.BeltKeyRep;
import by.peltelin.crypto.avcj.belt.BeltKeyWrap;
import by.peltelin.crypto.avcj.belt.BeltMD;
import by.peltelin.crypto.avcj.belt.BeltMac;
import by.peltelin.crypto.math.AvmBig;
import by.peltelin.crypto.math.ECurvePf;
import by.peltelin.crypto.math.ECurvePfPoint;
import by.peltelin.crypto.math.PrimeField;
import by.peltelin.crypto.math.PrimeFieldElem;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * What both sides of BPACE (STB 34.101.66) share: the curve, the password key K2, the point W
 * from bake-swu and the key derivation. Integers and coordinates are little-endian.
 */
abstract class Bpace {

	private static final int MAX_RAND_TRIES = 16;

	ECurvePf curve;
	AvmBig q;
	/** Octets of a coordinate; the randoms Ra and Rb take half as many. */
	int no;
	private byte[] k2;
	/** Ra || Rb. */
	byte[] r;
	AvmBig u;
	ECurvePfPoint w;
	byte[] helloA = new byte[0];
	byte[] helloB = new byte[0];
	private byte[] k0;
	private byte[] k1;

	/**
	 * Sets the curve y^2 = x^3 + ax + b over p and the order q of its group.
	 * @param p - the field.
	 * @param a - coefficient a, little-endian.
	 * @param b - coefficient b, little-endian.
	 * @param q - the group order, little-endian.
	 */
	public void init(PrimeField p, byte[] a, byte[] b, byte[] q) {
		curve = new ECurvePf(p, a, b);
		this.q = new AvmBig(q);
		no = p.getElemBytes();
		r = new byte[no];
	}

	/**
	 * Sets the password; the password key is its belt-hash.
	 * @param password - password.
	 */
	public void setP(byte[] password) {
		BeltMD md = new BeltMD();
		md.update(password, 0, password.length);
		k2 = md.getDigest();
	}

	/**
	 * @return this side's hello, sent in its first message.
	 */
	public abstract byte[] getHello();

	/**
	 * Fills to with random bytes.
	 */
	public abstract void genRandTo(byte[] to);

	/** Encrypts (or decrypts) the no / 2 bytes of R at off with the password key. */
	void passwordCrypt(byte[] buf, int off, boolean encrypt) {
		BeltKey key = new BeltKey(k2);
		if (encrypt)
			key.encryptBlock(buf, off);
		else
			key.decryptBlock(buf, off);
		key.clean();
	}

	/** Draws u from 1..q-1. */
	void genU() {
		byte[] rnd = new byte[no];
		for (int i = 0; i < MAX_RAND_TRIES; i++) {
			genRandTo(rnd);
			u = new AvmBig(rnd);
			if (!u.isZero() && u.compareTo(q) < 0)
				return;
		}
		throw new IllegalStateException("Random numbers out of range.");
	}

	/** bake-swu: W from Ra || Rb. */
	void swu() {
		PrimeField pf = curve.getPf();
		BigInteger p = pf.getP();
		// s = belt-wblock(Ra || Rb || 0^128) under the zero key, mod p
		byte[] h = new byte[no + 16];
		BeltKeyWrap kw = new BeltKeyWrap();
		kw.init(new BeltKey(new byte[32]), new byte[16]);
		kw.WrapTo(r, null, h, 0);
		PrimeFieldElem s = pf.newElem().assign(new AvmBig(h));
		PrimeFieldElem minusOne = pf.newElem().assign(new AvmBig().assign(p.subtract(BigInteger.ONE)));
		PrimeFieldElem one = pf.newElem().assign(new AvmBig().assign(BigInteger.ONE));
		// t = -s^2
		PrimeFieldElem t = pf.newElem().assign(s).sqr().mul(minusOne);
		PrimeFieldElem t2 = pf.newElem().assign(t).sqr().add(t);
		// x1 = -b(1 + t + t^2)(a(t + t^2))^(p-2)
		PrimeFieldElem x1 = pf.newElem().assign(t2).mul(curve.getA())
				.pow(new AvmBig().assign(p.subtract(BigInteger.TWO)));
		x1.mul(pf.newElem().assign(t2).add(one)).mul(curve.getB()).mul(minusOne);
		PrimeFieldElem x2 = pf.newElem().assign(x1).mul(t);
		PrimeFieldElem y = pf.newElem().assign(x1).sqr().mul(x1)
				.add(pf.newElem().assign(x1).mul(curve.getA())).add(curve.getB());
		// e = y^(p - 2 - (p - 3)/4); e^2 y = 1 when y is a square, and then ey is its root
		PrimeFieldElem e = pf.newElem().assign(y).pow(new AvmBig().assign(
				p.subtract(BigInteger.TWO).subtract(p.shiftRight(2))));
		PrimeFieldElem check = pf.newElem().assign(e).sqr().mul(y);
		if (Arrays.equals(check.toLeBytes(no), one.toLeBytes(no)))
			w = curve.newPoint(x1, e.mul(y));
		else
			w = curve.newPoint(x2, e.mul(s).mul(s).mul(s).mul(y));
	}

	/** Decodes a point that must lie on the curve. */
	ECurvePfPoint point(byte[] x, byte[] y) throws IllegalMesssageException {
		ECurvePfPoint v = x.length == no && y.length == no ? curve.newPoint(x, y) : null;
		if (v == null)
			throw new IllegalMesssageException("Error. The point is not on the curve.");
		return v;
	}

	/** K0 and K1 from the common point K and the x coordinates of Va and Vb. */
	void deriveKeys(ECurvePfPoint k, byte[] vaX, byte[] vbX) {
		BeltMD md = new BeltMD();
		byte[] kx = k.getX().toLeBytes(no);
		md.update(kx, 0, no);
		md.update(vaX, 0, no);
		md.update(vbX, 0, no);
		md.update(helloA, 0, helloA.length);
		md.update(helloB, 0, helloB.length);
		byte[] y = md.getDigest();
		byte[] level = new byte[12];
		Arrays.fill(level, (byte) 0xFF);
		byte[] header = new byte[16];
		k0 = BeltKeyRep.rep(y, level, header, 256);
		header[0] = 1;
		k1 = BeltKeyRep.rep(y, level, header, 256);
		Arrays.fill(y, (byte) 0);
	}

	/** belt-mac under K1 of 16 bytes of fill: Tb for 0xFF, Ta for 0. */
	byte[] confirmation(byte fill) {
		byte[] block = new byte[16];
		Arrays.fill(block, fill);
		BeltMac mac = new BeltMac();
		BeltKey key = new BeltKey(k1);
		mac.init(key);
		key.clean();
		mac.update(block, 0, 16);
		byte[] t = new byte[8];
		mac.hmacCopy(t, 0);
		mac.clean();
		return t;
	}

	/**
	 * @return the session key K0.
	 */
	public byte[] getK0() {
		return k0;
	}

	/**
	 * @return the confirmation key K1, which may also serve as a second session key.
	 */
	public byte[] getK1() {
		return k1;
	}

	/**
	 * Wipes the password key, the randoms and the keys. The curve stays.
	 */
	public void clean() {
		if (k2 != null)
			Arrays.fill(k2, (byte) 0);
		if (k0 != null)
			Arrays.fill(k0, (byte) 0);
		if (k1 != null)
			Arrays.fill(k1, (byte) 0);
		Arrays.fill(r, (byte) 0);
		k2 = k0 = k1 = null;
		u = null;
		w = null;
	}
}

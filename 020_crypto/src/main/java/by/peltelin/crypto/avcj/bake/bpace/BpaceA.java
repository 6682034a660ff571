package by.peltelin.crypto.avcj.bake.bpace;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.math.ECurvePfPoint;

import java.util.Arrays;

/**
 * Side A of BPACE (STB 34.101.66): sends M0, M2 and M4.
 */
public abstract class BpaceA extends Bpace {

	private byte[] vaX;

	/**
	 * @return M0, the hello of A.
	 */
	public MsgM0 getMsgM0() {
		helloA = getHello();
		return new MsgM0(helloA);
	}

	/**
	 * Decrypts Rb from M1, draws Ra and ua and answers with Ya and Va = ua * W.
	 * @param m1 - message of B.
	 * @return M2.
	 * @throws IllegalMesssageException if Yb has a wrong length.
	 */
	public MsgM2 getMsgM2(MsgM1 m1) throws IllegalMesssageException {
		int half = no / 2;
		if (m1.getYb().length != half)
			throw new IllegalMesssageException("Error. Incorrect Yb length: " + m1.getYb().length + ".");
		helloB = m1.getHelloB();
		System.arraycopy(m1.getYb(), 0, r, half, half);
		passwordCrypt(r, half, false);
		byte[] ra = new byte[half];
		genRandTo(ra);
		System.arraycopy(ra, 0, r, 0, half);
		passwordCrypt(ra, 0, true);
		swu();
		genU();
		ECurvePfPoint va = curve.newPoint().assign(w).multiply(u);
		vaX = va.getX().toLeBytes(no);
		return new MsgM2(ra, vaX, va.getY().toLeBytes(no));
	}

	/**
	 * Computes the keys from Vb and checks Tb.
	 * @param m3 - message of B.
	 * @return M4 with Ta, or null if Tb is wrong: the sides hold different passwords.
	 * @throws IllegalMesssageException if Vb is not a point of the curve.
	 */
	public MsgM4 getMsgM4(MsgM3 m3) throws IllegalMesssageException {
		ECurvePfPoint vb = point(m3.getVbX(), m3.getVbY());
		deriveKeys(vb.multiply(u), vaX, m3.getVbX());
		if (!Arrays.equals(confirmation((byte) 0xFF), m3.getTb()))
			return null;
		return new MsgM4(confirmation((byte) 0));
	}
}

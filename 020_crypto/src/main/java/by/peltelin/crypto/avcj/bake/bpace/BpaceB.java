package by.peltelin.crypto.avcj.bake.bpace;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.bake.IncorrectPinException;
import by.peltelin.crypto.math.ECurvePfPoint;

import java.util.Arrays;

/**
 * Side B of BPACE (STB 34.101.66): sends M1 and M3 and checks M4.
 */
public abstract class BpaceB extends Bpace {

	/**
	 * Draws Rb and answers with the hello of B and Yb, Rb encrypted with the password key.
	 * @param m0 - message of A.
	 * @return M1.
	 */
	public MsgM1 getMsgM1(MsgM0 m0) {
		int half = no / 2;
		helloA = m0.getHelloA();
		helloB = getHello();
		byte[] yb = new byte[half];
		genRandTo(yb);
		System.arraycopy(yb, 0, r, half, half);
		passwordCrypt(yb, 0, true);
		return new MsgM1(helloB, yb);
	}

	/**
	 * Decrypts Ra from M2, draws ub, computes the keys and answers with Vb = ub * W and Tb.
	 * @param m2 - message of A.
	 * @return M3.
	 * @throws IllegalMesssageException if Ya has a wrong length or Va is not a point of the curve.
	 */
	public MsgM3 getMsgM3(MsgM2 m2) throws IllegalMesssageException {
		int half = no / 2;
		ECurvePfPoint va = point(m2.getVaX(), m2.getVaY());
		if (m2.getYa().length != half)
			throw new IllegalMesssageException("Error. Incorrect Ya length: " + m2.getYa().length + ".");
		System.arraycopy(m2.getYa(), 0, r, 0, half);
		passwordCrypt(r, 0, false);
		swu();
		genU();
		ECurvePfPoint vb = curve.newPoint().assign(w).multiply(u);
		byte[] vbX = vb.getX().toLeBytes(no);
		deriveKeys(va.multiply(u), m2.getVaX(), vbX);
		return new MsgM3(vbX, vb.getY().toLeBytes(no), confirmation((byte) 0xFF));
	}

	/**
	 * Checks Ta.
	 * @param m4 - message of A.
	 * @throws IncorrectPinException if Ta is wrong: the sides hold different passwords.
	 */
	public void checkM4(MsgM4 m4) throws IncorrectPinException {
		if (!Arrays.equals(confirmation((byte) 0), m4.getTa()))
			throw new IncorrectPinException("Error. Incorrect pin.");
	}
}

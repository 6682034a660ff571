/*
 * Runs both sides of the BPACE exchange in one thread with fixed random bytes, passing each
 * message straight from one side's getter to the other's. The chain is M0 from A, M1 from B, M2
 * from A, M3 from B and M4 from A, and then B checks M4. When the passwords match, both sides must
 * end with the same K0 and K1. The other cases check that a different password and a tampered
 * point are both refused.
 */
package by.peltelin.crypto.avcj.bake.bpace;

import static by.peltelin.crypto.avcj.utils.HexBytesCvt.hexStringToByteArray;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.bake.IncorrectPinException;
import by.peltelin.crypto.math.PrimeField;
import org.junit.jupiter.api.Test;

/**
 * BPACE on bign-curve256v1 with the example of STB 34.101.66 annex B (password "8086").
 */
class BpaceTest {

	private static byte[] hex(String s) {
		return hexStringToByteArray(s);
	}

	/**
	 * Gives a side its field and curve values; the same four hex values open BignTest's PRMS.
	 */
	private static void setCurve(Bpace side) {
		side.init(new PrimeField(hex("43FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF")),
				hex("40FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF"),
				hex("F1039CD66B7D2EB253928B976950F54CBEFBD8E4AB3AC1D2EDA8F315156CCE77"),
				hex("07663D2699BF5A7EFC4DFB0DD68E5CD9FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF"));
	}

	/** Side A drawing the given bytes in turn. */
	static class A extends BpaceA {
		/**
		 * The fixed random bytes; pos counts how many have been handed out. The order in which the
		 * protocol draws randomness therefore decides which slice each draw gets.
		 */
		private final byte[] rnd;
		private int pos;

		A(String rnd, String pwd) {
			this.rnd = hex(rnd);
			setCurve(this);
			setP(pwd.getBytes());
		}

		@Override
		public byte[] getHello() {
			return new byte[0];
		}

		@Override
		public void genRandTo(byte[] to) {
			// Takes the next to.length bytes. Asking for more than rnd still holds throws an
			// IndexOutOfBoundsException.
			System.arraycopy(rnd, pos, to, 0, to.length);
			pos += to.length;
		}
	}

	static class B extends BpaceB {
		private final byte[] rnd;
		private int pos;

		B(String rnd, String pwd) {
			this.rnd = hex(rnd);
			setCurve(this);
			setP(pwd.getBytes());
		}

		@Override
		public byte[] getHello() {
			return new byte[0];
		}

		@Override
		public void genRandTo(byte[] to) {
			System.arraycopy(rnd, pos, to, 0, to.length);
			pos += to.length;
		}
	}

	/**
	 * Each string decodes to 48 bytes: a 16-byte part followed by a 32-byte part, used up in that
	 * order by genRandTo.
	 */
	private static final String RAND_A = "AD1362A8F9A3D42FBE1B8E6F1C88AAD5"
			+ "0A4E8298BE0839E46F19409F637F4415572251DD0D39284F0F0390D93BBCE9EC";
	private static final String RAND_B = "0F51D91347617C20BD4AB07AEF4F26A1"
			+ "F81B29D571F6452FF8B2B97F57E18A58BC946FEE45EAB32B06FCAC23A33F422B";

	@Test
	void sidesReachTheStandardsKey() throws Exception {
		A a = new A(RAND_A, "8086");
		B b = new B(RAND_B, "8086");
		// The calls must nest in this order, because each message is built from the one before it.
		MsgM3 m3 = b.getMsgM3(a.getMsgM2(b.getMsgM1(a.getMsgM0())));
		b.checkM4(a.getMsgM4(m3));
		// Only A's K0 is compared with a fixed value; K1 is checked only for agreement between the
		// two sides.
		assertArrayEquals(hex("DAC4D8F411F9C523D28BBAAB32A5270E4DFA1F0F757EF8E0F30AF08FBDE1E7F4"), a.getK0());
		assertArrayEquals(a.getK0(), b.getK0());
		assertArrayEquals(a.getK1(), b.getK1());
	}

	@Test
	void wrongPasswordFailsConfirmation() throws Exception {
		A a = new A(RAND_A, "8086");
		B b = new B(RAND_B, "8087");
		MsgM3 m3 = b.getMsgM3(a.getMsgM2(b.getMsgM1(a.getMsgM0())));
		// B holds "8087", so A cannot confirm B's M3 and returns null instead of an M4.
		assertNull(a.getMsgM4(m3));
		// A gave no M4, so B is fed an 8-byte M4 that A never produced, and B must reject it with
		// IncorrectPinException.
		assertThrows(IncorrectPinException.class, () -> b.checkM4(new MsgM4(new byte[8])));
	}

	@Test
	void refusesPointOffTheCurve() throws Exception {
		A a = new A(RAND_A, "8086");
		B b = new B(RAND_B, "8086");
		MsgM2 m2 = a.getMsgM2(b.getMsgM1(a.getMsgM0()));
		// The y coordinate is cloned and one bit is flipped, so the rebuilt M2 carries a point off
		// the curve; B must refuse it before building M3.
		byte[] vaY = m2.getVaY().clone();
		vaY[0] ^= 1;
		assertThrows(IllegalMesssageException.class, () -> b.getMsgM3(new MsgM2(m2.getYa(), m2.getVaX(), vaY)));
	}
}

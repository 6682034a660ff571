/*
 * Keeps one login's state across calls to step: expected holds the only sub number accepted next,
 * and after the last message succeeds it becomes -1, so a finished login accepts no further
 * messages.
 */
package by.peltelin.stub.fiscaltoken;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.bake.IncorrectPinException;
import by.peltelin.crypto.avcj.bake.bpace.BpaceA;
import by.peltelin.crypto.avcj.bake.bpace.BpaceB;
import by.peltelin.crypto.avcj.bake.bpace.MsgM0;
import by.peltelin.crypto.avcj.bake.bpace.MsgM1;
import by.peltelin.crypto.avcj.bake.bpace.MsgM2;
import by.peltelin.crypto.avcj.bake.bpace.MsgM3;
import by.peltelin.crypto.avcj.bake.bpace.MsgM4;
import by.peltelin.crypto.avcj.belt.BeltKeyRep;
import by.peltelin.crypto.avcj.utils.HexBytesCvt;
import by.peltelin.crypto.math.PrimeField;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Stand-in token's side of the PIN/PUK login (BPACE, STB 34.101.66, on bign-curve256v1 with an
 * empty hello). Protocol 1: the token is side B and answers sub 0 with Yb, sub 2 with
 * {@code VbX | VbY | Tb} and sub 4 (checking Ta) with nothing. Protocols 2 and 3: the token
 * is side A and answers sub 0 with the protocol byte, sub 1 with {@code Ya | VaX | VaY} and sub 3
 * (checking Tb) with Ta; 3 takes both secure-messaging keys from K0 by belt-keyrep.
 */
class SoftTokenLogin {

	private static final byte[] P = HexBytesCvt.hexStringToByteArray("43FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
	private static final byte[] A = HexBytesCvt.hexStringToByteArray("40FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
	private static final byte[] B = HexBytesCvt.hexStringToByteArray("F1039CD66B7D2EB253928B976950F54CBEFBD8E4AB3AC1D2EDA8F315156CCE77");
	private static final byte[] Q = HexBytesCvt.hexStringToByteArray("07663D2699BF5A7EFC4DFB0DD68E5CD9FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
	private static final int Y_LEN = 16;
	private static final int V_LEN = 32;

	private final int protocol;
	private final BpaceA sideA;
	private final BpaceB sideB;
	private int expected;
	private boolean done;
	private byte[] encKey;
	private byte[] macKey;

	SoftTokenLogin(int protocol, byte[] password, final SecureRandom random) {
		this.protocol = protocol;
		if (protocol == 1) {
			sideA = null;
			sideB = new BpaceB() {
				@Override
				public byte[] getHello() {
					return new byte[0];
				}

				@Override
				public void genRandTo(byte[] to) {
					random.nextBytes(to);
				}
			};
			sideB.init(new PrimeField(P), A, B, Q);
			sideB.setP(password);
		} else if (protocol == 2 || protocol == 3) {
			sideB = null;
			sideA = new BpaceA() {
				@Override
				public byte[] getHello() {
					return new byte[0];
				}

				@Override
				public void genRandTo(byte[] to) {
					random.nextBytes(to);
				}
			};
			sideA.init(new PrimeField(P), A, B, Q);
			sideA.setP(password);
		} else {
			throw new IllegalArgumentException("Unknown login protocol " + protocol);
		}
	}

	/**
	 * @return the answer, or null when the other side holds another password
	 * @throws IllegalArgumentException on a message out of turn or malformed
	 */
	byte[] step(int sub, byte[] data) {
		if (sub != expected) {
			throw new IllegalArgumentException("Login message " + sub + " out of turn");
		}
		try {
			return protocol == 1 ? stepB(sub, data) : stepA(sub, data);
		} catch (IllegalMesssageException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	private byte[] stepB(int sub, byte[] data) throws IllegalMesssageException {
		switch (sub) {
			case 0:
				expected = 2;
				return Arrays.copyOf(sideB.getMsgM1(new MsgM0(data)).getYb(), Y_LEN);
			case 2: {
				expected = 4;
				MsgM3 m3 = sideB.getMsgM3(new MsgM2(Arrays.copyOfRange(data, 0, Y_LEN),
						Arrays.copyOfRange(data, Y_LEN, Y_LEN + V_LEN),
						Arrays.copyOfRange(data, Y_LEN + V_LEN, Y_LEN + 2 * V_LEN)));
				return concat(m3.getVbX(), m3.getVbY(), m3.getTb());
			}
			default:
				try {
					sideB.checkM4(new MsgM4(data));
				} catch (IncorrectPinException e) {
					return null;
				}
				finish(sideB.getK0(), sideB.getK1());
				return new byte[0];
		}
	}

	private byte[] stepA(int sub, byte[] data) throws IllegalMesssageException {
		switch (sub) {
			case 0:
				expected = 1;
				sideA.getMsgM0();
				return new byte[]{(byte) protocol};
			case 1: {
				expected = 3;
				MsgM2 m2 = sideA.getMsgM2(new MsgM1(new byte[0], data));
				return concat(m2.getYa(), m2.getVaX(), m2.getVaY());
			}
			default: {
				MsgM4 m4 = sideA.getMsgM4(new MsgM3(Arrays.copyOfRange(data, 0, V_LEN),
						Arrays.copyOfRange(data, V_LEN, 2 * V_LEN),
						Arrays.copyOfRange(data, 2 * V_LEN, data.length)));
				if (m4 == null) {
					return null;
				}
				if (protocol == 3) {
					// With protocol 3 both secure-messaging keys come from K0 alone, told apart
					// only by the two 16-byte header strings; K1 is not used.
					finish(BeltKeyRep.rep(sideA.getK0(), new byte[96], "smsg_belt_ctr___".getBytes(), 256),
							BeltKeyRep.rep(sideA.getK0(), new byte[96], "smsg_belt_mac___".getBytes(), 256));
				} else {
					finish(sideA.getK0(), sideA.getK1());
				}
				return m4.getTa();
			}
		}
	}

	private void finish(byte[] k0, byte[] k1) {
		encKey = k0;
		macKey = k1;
		done = true;
		expected = -1;
	}

	private static byte[] concat(byte[] a, byte[] b, byte[] c) {
		byte[] out = new byte[a.length + b.length + c.length];
		System.arraycopy(a, 0, out, 0, a.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		System.arraycopy(c, 0, out, a.length + b.length, c.length);
		return out;
	}

	boolean isDone() {
		return done;
	}

	byte[] getEncKey() {
		return encKey;
	}

	byte[] getMacKey() {
		return macKey;
	}

}

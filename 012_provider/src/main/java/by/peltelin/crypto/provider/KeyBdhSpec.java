package by.peltelin.crypto.provider;

import java.security.spec.KeySpec;

/**
 * BDH key value with its domain parameters L, R, P and G.
 */
public class KeyBdhSpec implements KeySpec {

	private final int l;

	private final int r;

	private final byte[] p;

	private final byte[] g;

	private final byte[] value;

	/**
	 * Zero means no slot given.
	 */
	private long virtualSlotId;

	public KeyBdhSpec(int l, int r, byte[] p, byte[] g, byte[] value) {
		this.l = l;
		this.r = r;
		this.p = p;
		this.g = g;
		this.value = value;
	}

	public int getL() {
		return l;
	}

	public int getR() {
		return r;
	}

	public byte[] getP() {
		return p;
	}

	public byte[] getG() {
		return g;
	}

	public byte[] getValue() {
		return value;
	}

	public long getVirtualSlotId() {
		return virtualSlotId;
	}

	public void setVirtualSlotId(long virtualSlotId) {
		this.virtualSlotId = virtualSlotId;
	}
}

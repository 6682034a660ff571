package by.peltelin.crypto.avcj.bake.bpace;

/**
 * BPACE message M3 of side B: the point Vb and the key confirmation Tb.
 */
public class MsgM3 {

	private final byte[] vbX;
	private final byte[] vbY;
	private final byte[] tb;

	public MsgM3(byte[] vbX, byte[] vbY, byte[] tb) {
		this.vbX = vbX;
		this.vbY = vbY;
		this.tb = tb;
	}

	public byte[] getVbX() {
		return vbX;
	}

	public byte[] getVbY() {
		return vbY;
	}

	public byte[] getTb() {
		return tb;
	}
}

package by.peltelin.crypto.avcj.bake.bpace;

/**
 * BPACE message M4 of side A: the key confirmation Ta.
 */
public class MsgM4 {

	private final byte[] ta;

	public MsgM4(byte[] ta) {
		this.ta = ta;
	}

	public byte[] getTa() {
		return ta;
	}
}

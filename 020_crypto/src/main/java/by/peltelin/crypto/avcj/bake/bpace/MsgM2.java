package by.peltelin.crypto.avcj.bake.bpace;

/**
 * BPACE message M2 of side A: Ya, the encrypted random Ra, and the point Va.
 */
public class MsgM2 {

	private final byte[] ya;
	private final byte[] vaX;
	private final byte[] vaY;

	public MsgM2(byte[] ya, byte[] vaX, byte[] vaY) {
		this.ya = ya;
		this.vaX = vaX;
		this.vaY = vaY;
	}

	public byte[] getYa() {
		return ya;
	}

	public byte[] getVaX() {
		return vaX;
	}

	public byte[] getVaY() {
		return vaY;
	}
}

package by.peltelin.fiscal.hidapi.token;

/**
 * Raw bytes of one request; the array is kept without copying.
 */
public class BytePacket implements IPacket {

	private final byte[] array;

	public BytePacket(byte[] array) {
		this.array = array;
	}

	public byte[] getArray() {
		return array;
	}

}

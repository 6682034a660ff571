package by.peltelin.fiscal.hidapi.token.param;

/**
 * Time synchronization document and its signature: the token's request, or the server's answer.
 */
public class TimeSyncData {

	private final byte[] document;
	private final byte[] sign;

	public TimeSyncData(byte[] document, byte[] sign) {
		this.document = document;
		this.sign = sign;
	}

	public byte[] getDocument() {
		return document;
	}

	public byte[] getSign() {
		return sign;
	}

}

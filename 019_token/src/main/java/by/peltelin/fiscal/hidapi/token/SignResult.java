package by.peltelin.fiscal.hidapi.token;

/**
 * Signature of external data with the value of the sign counter it was made at.
 */
public class SignResult {

	private final byte[] sign;
	private final long counter;

	public SignResult(byte[] sign, long counter) {
		this.sign = sign;
		this.counter = counter;
	}

	public byte[] getSign() {
		return sign;
	}

	public long getCounter() {
		return counter;
	}

}

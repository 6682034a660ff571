package by.peltelin.fiscal.hidapi.token.param;

/**
 * Amount in one currency as the token keeps it: 3-byte currency code and 6-byte value.
 */
public class BinaryAmount {

	private final byte[] currency;
	private final byte[] value;

	public BinaryAmount(byte[] currency, byte[] value) {
		this.currency = currency;
		this.value = value;
	}

	public byte[] getCurrency() {
		return currency;
	}

	public byte[] getValue() {
		return value;
	}

}

package by.peltelin.fiscal.hidapi.token.param;

/**
 * Currency rate: unscaledValue / 10^scale per units of the currency. The numbers are 4 bytes
 * each, most significant first; only the last byte of the scale goes to the token.
 */
public class BinaryCurrencyRate {

	private final byte[] currency;
	private final byte[] unscaledValue;
	private final byte[] scale;
	private final byte[] units;

	public BinaryCurrencyRate(byte[] currency, byte[] unscaledValue, byte[] scale, byte[] units) {
		this.currency = currency;
		this.unscaledValue = unscaledValue;
		this.scale = scale;
		this.units = units;
	}

	public byte[] getCurrency() {
		return currency;
	}

	public byte[] getUnscaledValue() {
		return unscaledValue;
	}

	public byte[] getScale() {
		return scale;
	}

	public byte[] getUnits() {
		return units;
	}

}

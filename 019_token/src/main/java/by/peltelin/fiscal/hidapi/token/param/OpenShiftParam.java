package by.peltelin.fiscal.hidapi.token.param;

import java.util.Collection;

/**
 * Shift opening: date, UNP (4 bytes) and cash register id (8 bytes), both most significant
 * first, and the currency rates of the shift.
 */
public class OpenShiftParam {

	private final byte[] date;
	private final byte[] unp;
	private final byte[] cashRegisterId;
	private final Collection<BinaryCurrencyRate> rates;

	public OpenShiftParam(byte[] date, byte[] unp, byte[] cashRegisterId, Collection<BinaryCurrencyRate> rates) {
		this.date = date;
		this.unp = unp;
		this.cashRegisterId = cashRegisterId;
		this.rates = rates;
	}

	public byte[] getDate() {
		return date;
	}

	public byte[] getUnp() {
		return unp;
	}

	public byte[] getCashRegisterId() {
		return cashRegisterId;
	}

	public Collection<BinaryCurrencyRate> getRates() {
		return rates;
	}

}

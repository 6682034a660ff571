package by.peltelin.fiscal.hidapi.token;

/**
 * Status codes of token replies, as signed bytes (see FiscalTokenException). 46 and 47 are codes
 * the cash-desk service reacts to as well.
 */
public enum TokenError {

	AVQFR_BAD_COMMAND(1),
	AVQFR_BAD_PARAM(2),
	AVQFR_BAD_SESSION(3),
	AVQFR_NOT_AUTHORIZED(4),
	AVQFR_INCORRECT_PIN(5),
	AVQFR_NO_DATA(7),
	AVQFR_BAD_TICKET(8),
	AVQFR_BAD_TRANSACTION(9),
	AVQFR_QUEUE_FULL(10),
	AVQFR_NEGATIVE_SHIFT_BALANCE(46),
	AVQFR_SHIFT_ALREADY_OPEN(47);

	public final int errorCode;

	TokenError(int errorCode) {
		this.errorCode = errorCode;
	}

}

package by.peltelin.fiscal.hidapi.token;

/**
 * Non-zero status byte of a token reply. The code is the status as a signed byte, so 0xFF is -1;
 * TokenError codes follow the same convention.
 */
public class FiscalTokenException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public FiscalTokenException(int code) {
		super(String.format("Token error %d (0x%02X)", code, code & 0xFF));
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public boolean isErrorFor(int errorCode) {
		return code == errorCode;
	}

}

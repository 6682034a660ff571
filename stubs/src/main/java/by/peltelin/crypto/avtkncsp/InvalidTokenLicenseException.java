package by.peltelin.crypto.avtkncsp;

/**
 * Part of the stand-in for the native token library (AvTknCSP, see {@link TokenLibrary}):
 * the token library is not licensed for the token.
 */
public class InvalidTokenLicenseException extends TokenException {

	private static final long serialVersionUID = 1L;

	public InvalidTokenLicenseException(String message) {
		super(message);
	}
}

package by.peltelin.crypto.avtkncsp;

/**
 * Part of the stand-in for the native token library (AvTknCSP, see {@link TokenLibrary}):
 * the token is no longer attached.
 */
public class TokenNotFoundException extends TokenException {

	private static final long serialVersionUID = 1L;

	public TokenNotFoundException(String message) {
		super(message);
	}
}

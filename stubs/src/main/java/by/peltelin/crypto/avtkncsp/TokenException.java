package by.peltelin.crypto.avtkncsp;

/**
 * Part of the stand-in for the native token library (AvTknCSP, see {@link TokenLibrary}): an
 * error reported by a token.
 */
public class TokenException extends Exception {

	private static final long serialVersionUID = 1L;

	public TokenException(String message) {
		super(message);
	}
}

package by.peltelin.crypto.avtkncsp;

/**
 * Part of the stand-in for the native token library (AvTknCSP, see {@link TokenLibrary}):
 * the token or its contents cannot be read.
 */
public class InvalidTokenStateException extends TokenException {

	private static final long serialVersionUID = 1L;

	public InvalidTokenStateException(String message) {
		super(message);
	}
}

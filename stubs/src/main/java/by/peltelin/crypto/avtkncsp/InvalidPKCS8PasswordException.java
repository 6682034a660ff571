package by.peltelin.crypto.avtkncsp;

/**
 * Part of the stand-in for the native token library (AvTknCSP, see {@link TokenLibrary}):
 * an imported key does not open with its transport password.
 */
public class InvalidPKCS8PasswordException extends TokenException {

	private static final long serialVersionUID = 1L;

	public InvalidPKCS8PasswordException(String message) {
		super(message);
	}
}

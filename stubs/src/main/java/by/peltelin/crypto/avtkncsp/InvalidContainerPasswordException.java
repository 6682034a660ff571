package by.peltelin.crypto.avtkncsp;

/**
 * Part of the stand-in for the native token library (AvTknCSP, see {@link TokenLibrary}):
 * a wrong PIN or container password.
 */
public class InvalidContainerPasswordException extends TokenException {

	private static final long serialVersionUID = 1L;

	public InvalidContainerPasswordException(String message) {
		super(message);
	}
}

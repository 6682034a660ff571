package by.peltelin.crypto.avtkncsp;

/**
 * Part of the stand-in for the native token library (AvTknCSP, see {@link TokenLibrary}):
 * the token has no container of that name.
 */
public class ContainerNotFoundException extends TokenException {

	private static final long serialVersionUID = 1L;

	public ContainerNotFoundException(String message) {
		super(message);
	}
}

package by.peltelin.crypto.avtkncsp;

/**
 * Part of the stand-in for the native token library (AvTknCSP, see {@link TokenLibrary}):
 * the token already has a container of that name.
 */
public class ContainerAlreadyExistsException extends TokenException {

	private static final long serialVersionUID = 1L;

	public ContainerAlreadyExistsException(String message) {
		super(message);
	}
}

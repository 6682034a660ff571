package by.peltelin.crypto.avcj.bake;

/**
 * The sides of a password protocol hold different passwords.
 */
public class IncorrectPinException extends Exception {

	public IncorrectPinException(String message) {
		super(message);
	}
}

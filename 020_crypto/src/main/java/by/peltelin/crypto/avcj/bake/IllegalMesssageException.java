package by.peltelin.crypto.avcj.bake;

/**
 * A protocol message that cannot be accepted: wrong length, format or content.
 */
public class IllegalMesssageException extends Exception {

	public IllegalMesssageException(String message) {
		super(message);
	}
}

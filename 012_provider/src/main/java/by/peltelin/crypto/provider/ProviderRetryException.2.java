package by.peltelin.crypto.provider;

import java.security.ProviderException;

/**
 * Unchecked, because ProviderException extends RuntimeException, so methods can throw it without
 * declaring it in a throws clause; its own type lets callers catch it apart from other provider
 * failures.
 */
public class ProviderRetryException extends ProviderException {
	
	/**
	 * A fixed serialVersionUID keeps serialized instances readable after compatible changes to
	 * this class, instead of depending on a computed default.
	 */
	private static final long serialVersionUID = 7158084547083641991L;

	/**
     * Constructs a ProviderException with the specified detail
     * message. A detail message is a String that describes this
     * particular exception.
     *
     * @param s the detail message.
     */
    public ProviderRetryException(String s) {
        super(s);
    }

    /**
     * Creates a ProviderException with the specified cause
     * and a detail message of (cause==null ? null : cause.toString())
     * (which typically contains the class and detail message of cause).
     *
     * @param cause the cause (which is saved for later retrieval by the
     *        {@link #getCause()} method).  (A null value is permitted,
     *        and indicates that the cause is nonexistent or unknown.)
     */
    public ProviderRetryException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructs a ProviderException with the specified detail
     * message and cause.  <p>
     *
     * Note that the detail message associated with {@code cause} is
     * <i>not</i> automatically incorporated into this exception's
     * detail message.
     *
     * @param message the detail message (which is saved for later retrieval
     *        by the {@link #getMessage()} method).
     * @param cause the cause (which is saved for later retrieval by the
     *        {@link #getCause()} method).  (A null value is permitted,
     *        and indicates that the cause is nonexistent or unknown.)
     */
    public ProviderRetryException(String message, Throwable cause) {
        super(message, cause);
    }
}

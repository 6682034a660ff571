package by.peltelin.crypto.provider;

import java.security.ProviderException;

/**
 * Provider exception signalling that the failed operation may be retried.
 * Unchecked, because ProviderException extends RuntimeException, so methods can throw it without
 * declaring it in a throws clause; its own type lets callers catch it apart from other provider
 * failures.
 */
public class ProviderRetryException extends ProviderException {

    /**
     * It extends an unchecked exception, so methods need not declare it. A catch for it must come
     * before any catch for ProviderException to tell retryable failures apart. The fixed
     * serialVersionUID keeps serialized instances compatible.
     */
    private static final long serialVersionUID = 7158084547083641991L;

    /**
     * Constructs a {@code ProviderRetryException} with the specified detail message.
     *
     * @param message the detail message (which is saved for later retrieval by
     *                {@link #getMessage()} method)
     */
    public ProviderRetryException(String message) {
        super(message);
    }

    /**
     * Creates a {@code ProviderRetryException} with the specified cause and a detail
     * message of {@code (cause==null ? null : cause.toString())} (which typically
     * contains the class and detail message of cause).
     *
     * @param cause the cause (which is saved for later retrieval by
     *              {@link #getCause()} method)
     */
    public ProviderRetryException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructs a {@code ProviderRetryException} with the specified detail message and cause.
     *
     * @param message the detail message (which is saved for later retrieval by
     *                {@link #getMessage()} method)
     *
     * @param cause the cause (which is saved for later retrieval by
     *              {@link #getCause()} method)
     */
    public ProviderRetryException(String message, Throwable cause) {
        super(message, cause);
    }
}

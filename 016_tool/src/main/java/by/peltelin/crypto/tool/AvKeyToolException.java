/*
 * Unchecked exception for the key tool, made either from a message or by wrapping another
 * throwable as its cause.
 */
package by.peltelin.crypto.tool;

public class AvKeyToolException extends RuntimeException {
    private static final long serialVersionUID = 3582463602564267466L;

    public AvKeyToolException(String message) {
        super(message);
    }

    public AvKeyToolException(Throwable throwable) {
        super(throwable);
    }
}

/*
 * Unchecked exception carrying a cause or message; getAlias throws it when a certificate lacks a
 * subject key identifier.
 */
package by.peltelin.crypto.tool;

public class AvSCImportException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AvSCImportException(Throwable cause) { super(cause); }

    public AvSCImportException(String message) { super(message); }

}

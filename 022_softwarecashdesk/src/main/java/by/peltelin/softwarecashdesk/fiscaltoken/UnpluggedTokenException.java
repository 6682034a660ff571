/*
 * A checked exception with a fixed message that wraps the disconnect error.
 */
package by.peltelin.softwarecashdesk.fiscaltoken;

/**
 * Токен отключён.
 */
public class UnpluggedTokenException extends Exception {
    public UnpluggedTokenException(Throwable cause) {
        super("Токен отключён", cause);
    }
}

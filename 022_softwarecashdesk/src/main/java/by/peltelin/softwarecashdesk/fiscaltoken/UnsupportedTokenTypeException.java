package by.peltelin.softwarecashdesk.fiscaltoken;

/**
 * Устройство не является поддерживаемым токеном.
 */
public class UnsupportedTokenTypeException extends Exception {
    public UnsupportedTokenTypeException(String message) {
        super(message);
    }
}

/*
 * A checked exception for a refused PIN or PUK. It is thrown with a message, or with the library's
 * cause.
 */
package by.peltelin.softwarecashdesk.fiscaltoken;

/**
 * Ожидаемая ошибка авторизации: неверный или недопустимый ПИН/ПУК.
 */
public class TokenAuthorizationException extends Exception {
    public TokenAuthorizationException(String message) {
        super(message);
    }

    public TokenAuthorizationException(String message, Throwable cause) {
        super(message, cause);
    }
}

package by.peltelin.softwarecashdesk.fiscaltoken;

/**
 * Ошибка, о которой сообщил токен; код ошибки - статус ответа токена.
 */
public class TokenException extends Exception {
    private final int errorCode;

    public TokenException(Throwable cause, int errorCode) {
        super("Ошибка токена [" + errorCode + "]", cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

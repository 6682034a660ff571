/*
 * Holds a token-produced document and its signature as two byte arrays. The arrays are stored and
 * returned as the same references that were passed in, with no copy made.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.time;

/**
 * Запрос токена на синхронизацию времени: подписанный токеном документ.
 */
public class TimeSync {
    private final byte[] document;
    private final byte[] sign;

    public TimeSync(byte[] document, byte[] sign) {
        this.document = document;
        this.sign = sign;
    }

    public byte[] getDocument() {
        return document;
    }

    public byte[] getSign() {
        return sign;
    }
}

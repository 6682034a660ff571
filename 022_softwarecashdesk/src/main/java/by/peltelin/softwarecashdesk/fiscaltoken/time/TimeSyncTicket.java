package by.peltelin.softwarecashdesk.fiscaltoken.time;

/**
 * Ответ сервера на синхронизацию времени: подписанный сервером документ с временем для токена.
 */
public class TimeSyncTicket {
    private final boolean accepted;
    private final byte[] document;
    private final byte[] sign;

    public TimeSyncTicket(boolean accepted, byte[] document, byte[] sign) {
        this.accepted = accepted;
        this.document = document;
        this.sign = sign;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public byte[] getDocument() {
        return document;
    }

    public byte[] getSign() {
        return sign;
    }
}

package by.peltelin.softwarecashdesk.fiscalserver.client.revocation;

import java.util.Date;

/**
 * СОС загружен и проверен.
 */
public class DownloadCrlSuccededEvent extends RevocationEvent {
    private final long crlNumber;
    private final Date crlThisUpdate;

    public DownloadCrlSuccededEvent(String label, long crlNumber, Date crlThisUpdate) {
        super(label);
        this.crlNumber = crlNumber;
        this.crlThisUpdate = crlThisUpdate;
    }

    /**
     * @return номер СОС, 0 если в СОС нет расширения cRLNumber
     */
    public long getCrlNumber() {
        return crlNumber;
    }

    public Date getCrlThisUpdate() {
        return crlThisUpdate;
    }
}

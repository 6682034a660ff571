/*
 * A revocation event that adds the Throwable which stopped the download to the label.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.revocation;

/**
 * Загрузка настроек или СОС не удалась.
 */
public class DownloadCrlErrorEvent extends RevocationEvent {
    /**
     * Kept as passed; the constructor does not reject null.
     */
    private final Throwable exception;

    public DownloadCrlErrorEvent(String label, Throwable exception) {
        super(label);
        this.exception = exception;
    }

    public Throwable getException() {
        return exception;
    }
}

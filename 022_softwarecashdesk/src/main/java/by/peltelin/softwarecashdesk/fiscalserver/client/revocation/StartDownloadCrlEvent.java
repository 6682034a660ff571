/*
 * A label-only revocation event; it adds nothing to its base class.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.revocation;

/**
 * Начата загрузка СОС.
 */
public class StartDownloadCrlEvent extends RevocationEvent {
    public StartDownloadCrlEvent(String label) {
        super(label);
    }
}

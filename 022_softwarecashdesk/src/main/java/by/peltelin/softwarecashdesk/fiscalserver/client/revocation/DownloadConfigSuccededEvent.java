/*
 * A revocation event that carries only the label of its base class.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.revocation;

/**
 * Настройки загрузки СОС получены.
 */
public class DownloadConfigSuccededEvent extends RevocationEvent {
    public DownloadConfigSuccededEvent(String label) {
        super(label);
    }
}

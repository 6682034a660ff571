package by.peltelin.softwarecashdesk.fiscalserver.client.revocation;

/**
 * Событие службы отзыва; label называет загружаемый ресурс.
 */
public abstract class RevocationEvent {
    private final String label;

    protected RevocationEvent(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}

package by.peltelin.softwarecashdesk.fiscalserver.client.revocation;

/**
 * Получатель событий службы отзыва.
 */
public interface RevocationSubscriber {
    void onRevocationServiceEvent(RevocationEvent event);
}

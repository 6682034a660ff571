package by.peltelin.softwarecashdesk.fiscalserver.client.revocation;

/**
 * Служба загрузки списков отозванных сертификатов (СОС) с сервера фискализации.
 * После start() загружает настройки и СОС, затем повторяет загрузку с заданным периодом;
 * о ходе работы сообщает подписчикам.
 */
public interface RevocationService {
    void start();

    void stop();

    void subscribe(RevocationSubscriber subscriber);

    void unsubscribe(RevocationSubscriber subscriber);
}

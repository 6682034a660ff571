package by.peltelin.softwarecashdesk.fiscalserver.client;

import by.peltelin.softwarecashdesk.fiscalserver.client.ca.CertificateAuthorityStore;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.RevocationService;

/**
 * Фабрика клиента сервера фискализации и связанных с ним служб.
 */
public interface FiscalClientFactory {

    /**
     * @return клиент сервера фискализации
     */
    FiscalClient createClient() throws IllegalStateException;

    /**
     * @return служба загрузки списков отозванных сертификатов
     */
    RevocationService createRevocationService() throws IllegalStateException;

    /**
     * @param algorithm имя алгоритма хэширования
     * @return функция хэширования
     */
    MessageDigest createMessageDigest(String algorithm) throws IllegalStateException;

    /**
     * @return хранилище доверенных центров для проверки сертификатов
     */
    CertificateAuthorityStore createCertificateAuthorityStore() throws IllegalStateException;
}

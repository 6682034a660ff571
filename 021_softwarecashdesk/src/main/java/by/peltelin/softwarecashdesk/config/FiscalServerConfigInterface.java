package by.peltelin.softwarecashdesk.config;

import by.peltelin.softwarecashdesk.fiscalserver.client.ClientCAStore;

/**
 * In FiscalServerConfig every URL getter returns its value with a trailing slash, or null when
 * none was given.
 */
public interface FiscalServerConfigInterface {

    /**
     * Получения значений структуры, содержащий список
     * корневых доверенных центров сертификации, используемых для проверки сертификатов и
     * списков отозванных сертификатов.
      * @return
     */
    public ClientCAStore getClientCAStore();

    /**
     * Получение адреса сервера для загрузки кассовых документов
     * @return
     */
    public String getCashDocUrl();

  /**
     * Получение адреса сервера для загрузки событий
     * @return
     */
    public String getEventsUrl();

  /**
     * Получение адреса сервера для получения настроек ЦОСКС
     * @return crlConfigUrl
     */
    public String getCrlConfigUrl();

    /**
     * Получение адреса сервера для загрузки пользовательских документов или данных
     * @return
     */
    public String getCustomUrl();

    /**
     * These three follow the same rule as the documented URL getters above.
     */
    public String getTimeSyncUrl();

    public String getFiscalDocumentsUrl();

    public String getCustomDocumentsUrl();
}

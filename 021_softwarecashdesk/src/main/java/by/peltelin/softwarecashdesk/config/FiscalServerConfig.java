package by.peltelin.softwarecashdesk.config;

import by.peltelin.softwarecashdesk.fiscalserver.client.ClientCAStore;

public class FiscalServerConfig implements FiscalServerConfigInterface {

    /**
     * Every URL argument is a plain String taken by position, so callers must keep this exact
     * order. Each one is stored with a trailing slash.
     */
    public FiscalServerConfig(ClientCAStore clientCAStore,
                              String cashDocUrl, String eventsUrl, String crlConfigUrl, String customUrl,
                              String timeSyncUrl, String fiscalDocumentsUrl, String customDocumentsUrl) {
        this.clientCAStore = clientCAStore;
        this.cashDocUrl = fixUrlEnding(cashDocUrl);
        this.eventsUrl = fixUrlEnding(eventsUrl);
        this.crlConfigUrl = fixUrlEnding(crlConfigUrl);
        this.customUrl = fixUrlEnding(customUrl);
        this.timeSyncUrl = fixUrlEnding(timeSyncUrl);
        this.fiscalDocumentsUrl = fixUrlEnding(fiscalDocumentsUrl);
        this.customDocumentsUrl = fixUrlEnding(customDocumentsUrl);
    }

    /**
     * Получения значений структуры, содержащий список
     * корневых доверенных центров сертификации, используемых для проверки сертификатов и
     * списков отозванных сертификатов.
      * @return
     */
    @Override
    public ClientCAStore getClientCAStore() {
        return clientCAStore;
    }

    /**
     * Получение адреса сервера для загрузки пользовательских документов или данных
     * @return
     */
    @Override
    public String getCustomUrl() {
        return customUrl;
    }

  /**
     * Получение адреса сервера для загрузки кассовых документов
     * @return
     */
    @Override
    public String getCashDocUrl() {
        return cashDocUrl;
    }

  /**
     * Получение адреса сервера для загрузки событий
     * @return
     */
    @Override
    public String getEventsUrl() {
        return eventsUrl;
    }

  /**
     * Получение адреса сервера для получения настроек ЦОСКС
     * @return crlConfigUrl
     */
    @Override
    public String getCrlConfigUrl() { return this.crlConfigUrl; }

    @Override
    public String getTimeSyncUrl() {
        return timeSyncUrl;
    }

    @Override
    public String getFiscalDocumentsUrl() {
        return fiscalDocumentsUrl;
    }

    @Override
    public String getCustomDocumentsUrl() {
        return customDocumentsUrl;
    }

    private String fixUrlEnding(String url) {
        if ((url != null) && !url.endsWith("/")) {
            url = url + "/";
        }
        return url;
    }

    /**
     * Fields are final and set once in the constructor. The CA store is kept by reference, not
     * copied.
     */
    private final ClientCAStore clientCAStore;
    private final String cashDocUrl;
    private final String eventsUrl;
    private final String crlConfigUrl;
    private final String customUrl;
    private final String timeSyncUrl;
    private final String fiscalDocumentsUrl;
    private final String customDocumentsUrl;
}

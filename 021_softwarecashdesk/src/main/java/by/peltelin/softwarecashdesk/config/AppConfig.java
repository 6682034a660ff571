/*
 * Turns a FiscalClientConfig into the fiscal server settings. It requires the trust configuration
 * to be a ClientCAStore, resolves each fixed path against the client's base URL, and hands the
 * resulting strings to FiscalServerConfig, which stores them with a trailing slash. All of this
 * runs once in the constructor, so a bad base URL or a wrong trust type fails object creation.
 */
package by.peltelin.softwarecashdesk.config;

import by.peltelin.softwarecashdesk.fiscalserver.client.ClientCAStore;
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClientConfig;

import java.net.MalformedURLException;
import java.net.URL;

public class AppConfig implements AppConfigInterface {

    private final FiscalServerConfig fiscalServerConfig;

    public AppConfig(FiscalClientConfig config) throws MalformedURLException {
        fiscalServerConfig = generateFiscalConfig(config);
    }

    @Override
    public FiscalServerConfigInterface getFiscalServerConfig() {
        return fiscalServerConfig;
    }

    private FiscalServerConfig generateFiscalConfig(FiscalClientConfig config) throws MalformedURLException {
        // A null trust configuration also fails instanceof, which is why the message prints the
        // literal null instead of a class name.
        if (!(config.getTrustConfig() instanceof ClientCAStore)) {
            throw new IllegalArgumentException(String.format("Invalid FiscalTrustConfig type %s",
                    (config.getTrustConfig() == null) ? "null" : config.getTrustConfig().getClass().getSimpleName()));
        }
        // Each path starts with a slash, so java.net.URL resolution replaces the base path: a base
        // whose path is /api/ yields /cashdoc, not /api/cashdoc.
        URL cashDocUrl = new URL(new URL(config.getUrl()), CASH_DOC);
        URL fiscalDocumentsUrl = new URL(new URL(config.getUrl()), DOCUMENTS_FISCAL);
        URL customDocumentsUrl = new URL(new URL(config.getUrl()), DOCUMENTS_CUSTOM);
        URL eventsUrl = new URL(new URL(config.getUrl()), EVENTS);
        URL crlConfigUrl = new URL(new URL(config.getUrl()), GETCRL_CONFIG);
        URL crlCustomUrl = new URL(new URL(config.getUrl()), CUSTOM);
        URL timeSyncUrl = new URL(new URL(config.getUrl()), TIME_SYNC);
        return new FiscalServerConfig((ClientCAStore) config.getTrustConfig(),
                cashDocUrl.toString(),
                eventsUrl.toString(),
                crlConfigUrl.toString(),
                crlCustomUrl.toString(),
                timeSyncUrl.toString(),
                fiscalDocumentsUrl.toString(),
                customDocumentsUrl.toString());
    }

    private static final String CASH_DOC = "/cashdoc";
    private static final String DOCUMENTS_FISCAL = "/documents/fiscal";
    private static final String DOCUMENTS_CUSTOM = "/documents/custom";
    private static final String EVENTS = "/events";
    private static final String GETCRL_CONFIG = "/getcrl/config";
    private static final String CUSTOM = "/proxy";
    private static final String TIME_SYNC = "/timesync";
}

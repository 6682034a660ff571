/*
 * Holds the fiscal server URL together with the trust settings for the connection. The
 * one-argument constructor uses the builder's defaults, which select system Root CA mode with no
 * client stores.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client;

public class FiscalClientConfig {
    private final String url;
    private final FiscalTrustConfig trustConfig;

    public FiscalClientConfig(String url) {
        this(url, new FiscalTrustConfig.Builder().build());
    }

    public FiscalClientConfig(String url, FiscalTrustConfig trustConfig) {
        // A null or empty url is rejected at once, but trustConfig is not checked, so the
        // two-argument form accepts null for it.
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("url can't be empty");
        }
        this.url = url;
        this.trustConfig = trustConfig;
    }

    public String getUrl() {
        return url;
    }

    public FiscalTrustConfig getTrustConfig() {
        return trustConfig;
    }
}

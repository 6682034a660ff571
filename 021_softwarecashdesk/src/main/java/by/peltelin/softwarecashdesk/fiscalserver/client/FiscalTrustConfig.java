package by.peltelin.softwarecashdesk.fiscalserver.client;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

/**
 * {@link FiscalTrustConfig} class represents structure that contains the list
 * of CAs which are used to verify certificates and crls.
 */
public abstract class FiscalTrustConfig {

    /**
     * Chosen by the Builder. systemRootMode is the default and carries no client root store.
     */
    public enum RootMode {
        systemRootMode,

        clientRootMode,

        clientAndSystemRootMode
    }

    /**
     * The three root-mode methods each set both the root list and the mode, so the last one called
     * wins. The builder can be reused, and every build() converts the lists again.
     */
    public static class Builder {

        /**
         * The method shows that java system certificate and crl store to be used for verification.
         * @return builder link.
         */
        public Builder trustSystemStore() {
            // A root list set earlier is dropped, so system mode never carries client roots.
            this.rootStore = null;
            this.rootMode = RootMode.systemRootMode;
            return this;
        }

        /**
         * The method initializes client list of root certificate store.
         *
         * @param value list of root certificates.
         * @return builder link.
         */
        public Builder clientRootStore(List<X509Certificate> value) {
            this.rootStore = value;
            this.rootMode = RootMode.clientRootMode;
            return this;
        }

        /**
         * The method initializes client list of root certificate store and use system store.
         *
         * @param value list of root certificates.
         * @return builder link.
         */
        public Builder clientRootStoreWithSystemStore(List<X509Certificate> value) {
            this.rootStore = value;
            this.rootMode = RootMode.clientAndSystemRootMode;
            return this;
        }

        /**
         * The method initializes client list of trusted certificates.
         *
         * @param value list of trusted certificates.
         * @return builder link.
         */
        public Builder clientCertStore(List<X509Certificate> value) {
            this.сertStore = value;
            return this;
        }

        /**
         * The method initializes client list of revoked certificates.
         *
         * @param value list of revoked certificates.
         * @return builder link.
         */
        public Builder clientCrlStore(List<X509CRL> value) {
            this.crlStore = value;
            return this;
        }

        /**
         * The method returns initialized link of {@link ClientCAStore}.
         *
         * @return initialized link of {@link ClientCAStore}.
         */
        public FiscalTrustConfig build() {

            // The returned object is a ConcurrentFiscalTrustConfig, which implements
            // ClientCAStore, so it passes the type check in AppConfig. Each build gets its own
            // converter.
            final CertAuthorityTypeConverter typeConverter = new OpenSSLCertAuthorityTypeConverter();

            return new ConcurrentFiscalTrustConfig(rootMode, rootStore, сertStore, crlStore, typeConverter);
        }

        private List<X509Certificate> rootStore;
        private List<X509Certificate> сertStore;
        private List<X509CRL> crlStore;
        private RootMode rootMode = RootMode.systemRootMode;
    }

    /**
     * Method returns trusted certificates storage mode.
     *
     * @return trusted certificates storage mode.
     */
    public RootMode getTrustMode() {
        return rootMode;
    }

    /**
     * Method returns the store of trusted root certificates.
     *
     * @return the store of trusted root certificates.
     */
    public List<X509Certificate> getClientRootStore() {
        return clientRootStore;
    }

    /**
     * Method returns trusted certificates store.
     *
     * @return trusted certificates store.
     */
    public List<X509Certificate> getClientCertStore() {
        return clientCertStore;
    }

    /**
     * Method returns store of revoked certificates.
     *
     * @return store of revoked certificates.
     */
    public abstract List<X509CRL> getClientCrlStore();

    /**
     * Method sets the store of revoked certificates.
     *
     * @param clientCrlStore the store of revoked certificates.
     */
    public abstract void setClientCrlStore(List<X509CRL> clientCrlStore);

    /**
     * Lists are converted before being stored read-only, and null stays null rather than becoming
     * empty. With the OpenSSL converter these are new lists, so later changes to the caller's
     * lists do not show here.
     */
    protected FiscalTrustConfig(RootMode rootMode,
                                List<X509Certificate> clientRootStore,
                                List<X509Certificate> clientCertStore,
                                CertAuthorityTypeConverter typeConverter) {

        this.rootMode = rootMode;
        this.clientRootStore = (clientRootStore != null) ?
                Collections.unmodifiableList(typeConverter.convertCertificates(clientRootStore)) : null;
        this.clientCertStore = (clientCertStore != null) ?
                Collections.unmodifiableList(typeConverter.convertCertificates(clientCertStore)) : null;
    }

    /**
     * Root mode and certificate lists never change after construction. Only the CRL store can be
     * replaced, through subclasses.
     */
    private final RootMode rootMode;
    private final List<X509Certificate> clientRootStore;
    private final List<X509Certificate> clientCertStore;
}

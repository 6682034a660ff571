package by.peltelin.softwarecashdesk.fiscalserver.client;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

/**
 * Настройка валидации соединения.
 * <p>
 * Задает режим источника доверенного сертификата Root CA, хранилище сертификатов
 * проверки, хранилище списков отзыва сертификатов.
 *
 * @see javax.net.ssl.TrustManager
 */
public class FiscalTrustConfig {
    /**
     * Режим источника доверенного сертификата Root CA.
     */
    public enum RootMode {
        /**
         * Системные Root CA.
         */
        systemRootMode,

        /**
         * Доверенные Root CA пользователя.
         */
        clientRootMode,

        /**
         * Системные и доверенные Root CA пользователя
         */
        clientAndSystemRootMode
    }

    private final List<X509Certificate> clientRootStore;
    private final RootMode rootMode;
    private final List<X509Certificate> clientCertStore;
    private final List<X509CRL> clientCrlStore;

    private FiscalTrustConfig(RootMode rootMode,
                              List<X509Certificate> clientRootStore,
                              List<X509Certificate> clientCertStore,
                              List<X509CRL> clientCrlStore) {
        this.rootMode = rootMode;
        // Collections.unmodifiableList wraps the caller's list rather than copying it. Later
        // changes to that list stay visible through the getters. A null list stays null.
        this.clientRootStore = clientRootStore != null ? Collections.unmodifiableList(clientRootStore) : null;
        this.clientCertStore = clientCertStore != null ? Collections.unmodifiableList(clientCertStore) : null;
        this.clientCrlStore = clientCrlStore != null ? Collections.unmodifiableList(clientCrlStore) : null;
    }

    public RootMode getTrustMode() {
        return rootMode;
    }

    public List<X509Certificate> getClientRootStore() {
        return clientRootStore;
    }

    public List<X509Certificate> getClientCertStore() {
        return clientCertStore;
    }

    public List<X509CRL> getClientCrlStore() {
        return clientCrlStore;
    }

    public static class Builder {
        private List<X509Certificate> rootStore;
        private List<X509Certificate> сertStore;
        private List<X509CRL> crlStore;
        /**
         * If no root method is called, build() yields systemRootMode with a null root store.
         */
        private RootMode rootMode = RootMode.systemRootMode;

        /**
         * Использовать системный Root CA.
         *
         * @return builder
         */
        public Builder trustSystemStore() {
            // The root store is cleared so that a list set earlier by clientRootStore is not kept
            // alongside system mode.
            rootStore = null;
            rootMode = RootMode.systemRootMode;
            return this;
        }

        /**
         * Использовать только Root CA заданные пользователем.
         *
         * @param value список Root CA
         * @return builder
         */
        public Builder clientRootStore(List<X509Certificate> value) {
            // The mode changes even when value is null, which gives clientRootMode with no root
            // list.
            rootStore = value;
            rootMode = RootMode.clientRootMode;
            return this;
        }

        /**
         * Использовать Root CA пользователя и системный Root CA.
         *
         * @param value список Root CA пользователя
         * @return builder
         */
        public Builder clientRootStoreWithSystemStore(List<X509Certificate> value) {
            // The last root method called decides both the list and the mode. Calls to these
            // methods replace each other rather than combining.
            rootStore = value;
            rootMode = RootMode.clientAndSystemRootMode;
            return this;
        }

        /**
         * Добавить список сертификатов для проверки.
         *
         * @param value список сертификатов для проверки
         * @return builder
         */
        public Builder clientCertStore(List<X509Certificate> value) {
            // The certificate and CRL lists are independent of the root mode, and each call
            // replaces the previous list.
            сertStore = value;
            return this;
        }

        /**
         * Добавить списки отзыва сертификатов.
         *
         * @param value списки отзыва сертификатов
         * @return builder
         */
        public Builder clientCrlStore(List<X509CRL> value) {
            crlStore = value;
            return this;
        }

        /**
         * Создать настройку TrustManager.
         *
         * @return конфигурация TrustManager
         */
        public FiscalTrustConfig build() {
            return new FiscalTrustConfig(rootMode, rootStore, сertStore, crlStore);
        }

    }
}

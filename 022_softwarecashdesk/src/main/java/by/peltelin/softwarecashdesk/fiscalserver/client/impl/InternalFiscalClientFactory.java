/*
 * Builds the fiscal-server client objects: an HTTP fiscal client, a revocation service, message
 * digests and a certificate authority store. Each factory method first registers the AvProvider
 * security provider. It then assembles its object from shared pieces: one AppConfig, created from
 * the FiscalClientConfig and cached, the StaticCACertStore singleton, and a TLS socket factory
 * from SSLSocketFactoryBuilder. TLS to the fiscal server checks revocation, while the revocation
 * service's own connection is built with that check off. Checked exceptions during construction
 * are wrapped in IllegalStateException.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl;

import by.peltelin.crypto.conscrypt.AvProvider;
import by.peltelin.crypto.conscrypt.StaticCACertStore;
import by.peltelin.softwarecashdesk.config.AppConfig;
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClient;
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClientConfig;
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClientFactory;
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalTrustConfig;
import by.peltelin.softwarecashdesk.fiscalserver.client.MessageDigest;
import by.peltelin.softwarecashdesk.fiscalserver.client.ca.CertificateAuthorityStore;
import by.peltelin.softwarecashdesk.fiscalserver.client.http.HttpRepository;
import by.peltelin.softwarecashdesk.fiscalserver.client.http.ObjectMarshaller;
import by.peltelin.softwarecashdesk.fiscalserver.client.http.impl.InternalHttpClient;
import by.peltelin.softwarecashdesk.fiscalserver.client.http.impl.InternalHttpRepository;
import by.peltelin.softwarecashdesk.fiscalserver.client.http.impl.InternalHttpRevocationRepository;
import by.peltelin.softwarecashdesk.fiscalserver.client.http.impl.JacksonObjectMarshaller;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.CertStorage;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.ClientVerifyResourcesCertificateAuthorityStore;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.FiscalTrustConfigCertStorage;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.RevocationService;

import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;

import javax.net.ssl.SSLSocketFactory;

class InternalFiscalClientFactory implements FiscalClientFactory {

    /**
     * Settings the AppConfig is built from; the local variable named config in createClient
     * shadows this field.
     */
    private final FiscalClientConfig config;
    /**
     * Set on the first getConfig call and reused afterwards, so every product of this factory
     * shares one AppConfig instance.
     */
    private AppConfig appConfig;

    public InternalFiscalClientFactory(FiscalClientConfig config) {
        this.config = config;
    }

    @Override
    public FiscalClient createClient() {
        // Registered before any crypto object is built, so that lookups made while building them
        // can find the provider.
        insertProvider();

        try {
            // This is the cached AppConfig, not the FiscalClientConfig field of the same name; its
            // fiscal server settings configure the repository.
            AppConfig config = getConfig();

            // true turns on revocation checking for TLS connections to the fiscal server.
            InternalHttpClient httpClient = new InternalHttpClient(createSslSocketFactory(true));
            HttpRepository protocol = new InternalHttpRepository(httpClient, config.getFiscalServerConfig());
            ObjectMarshaller marshaller = new JacksonObjectMarshaller();
            return new HttpFiscalClient(protocol, marshaller);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public RevocationService createRevocationService() {
        insertProvider();
        try {
            // false: the revocation service's own HTTP client is built with revocation checking
            // off.
            InternalHttpClient httpClient = new InternalHttpClient(createSslSocketFactory(false));
            InternalHttpRevocationRepository repository = new InternalHttpRevocationRepository(httpClient);
            StaticCACertStore staticCACertStore = StaticCACertStore.getInstance();
            return new DefaultRevocationService(getConfig(), httpClient, repository, staticCACertStore);
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("RevocationService initialization failed", e);
        }
    }

    @Override
    public MessageDigest createMessageDigest(String algorithm)  throws IllegalStateException {
        insertProvider();
        try {
            return new DefaultMessageDigest(algorithm);
        }
        catch (NoSuchAlgorithmException| NoSuchProviderException e) {
            throw new IllegalStateException("MessageDigest initialization failed", e);
        }
    }

    @Override
    public CertificateAuthorityStore createCertificateAuthorityStore()  throws IllegalStateException {
        insertProvider();
        try {
            StaticCACertStore staticCACertStore = StaticCACertStore.getInstance();
            AppConfig appConfig = getConfig();
            FiscalTrustConfig fiscalTrustConfig = appConfig.getFiscalServerConfig().getTrustConfig();
            // Client root mode trusts the certificates in the trust configuration; any other mode
            // falls back to the static CA store.
            if (fiscalTrustConfig.getTrustMode() == FiscalTrustConfig.RootMode.clientRootMode) {
                CertStorage certStorage = new FiscalTrustConfigCertStorage(fiscalTrustConfig);
                return new ClientVerifyResourcesCertificateAuthorityStore(certStorage);
            }

            return new DefaultCertificateAuthorityStore(staticCACertStore);
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("CertificateAuthorityStore initialization failed", e);
        }
    }

    /**
     * Security.insertProviderAt puts AvProvider at the most preferred position; the lookup by name
     * skips the insertion when a provider named AvAndroidProvider is already registered.
     */
    private void insertProvider() {
        if (Security.getProvider("AvAndroidProvider") == null) {
            Security.insertProviderAt(new AvProvider(), 1);
        }
    }

    /**
     * Any failure here, including a malformed URL while building the AppConfig, becomes an
     * IllegalStateException with a TLS message.
     */
    private SSLSocketFactory createSslSocketFactory(boolean revocationEnabled) {
        try {
            StaticCACertStore staticCACertStore = StaticCACertStore.getInstance();
            AppConfig appConfig = getConfig();
            return new SSLSocketFactoryBuilder(staticCACertStore, revocationEnabled, appConfig.getFiscalServerConfig().getTrustConfig()).build();
        } catch (Exception e) {
            throw new IllegalStateException("TLS initialization failed", e);
        }
    }

    /**
     * If the AppConfig constructor throws MalformedURLException, nothing is cached and the next
     * call tries again.
     */
    private AppConfig getConfig() throws MalformedURLException {
        if (appConfig == null) appConfig = new AppConfig(config);
        return appConfig;
    }
}

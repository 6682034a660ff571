/*
 * Builds the fiscal-server client and its supporting services, sharing one lazily created
 * AppConfig and one CertStorage across all factory calls on the same instance. Each public method
 * first registers the AvProvider security provider, then assembles its object. The HTTP client and
 * the revocation service both get an SSLSocketFactory from SSLSocketFactoryBuilder, and differ
 * only in whether revocation checking is on. The trust mode of the configured ClientCAStore picks
 * the CertStorage, and that choice decides both the trust manager and the
 * CertificateAuthorityStore implementation. Failures surface as IllegalStateException.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl;

import by.peltelin.crypto.conscrypt.AvProvider;
import by.peltelin.crypto.conscrypt.StaticCACertStore;
import by.peltelin.softwarecashdesk.config.AppConfig;
import by.peltelin.softwarecashdesk.fiscalserver.client.ClientCAStore;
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
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.EmptyCertStorage;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.FiscalTrustConfigCertStorage;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.RevocationService;

import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;

import javax.net.ssl.SSLSocketFactory;

class InternalFiscalClientFactory implements FiscalClientFactory {

  private final FiscalClientConfig config;
  /**
   * Created from config on the first getConfig call and reused by every later call.
   */
  private AppConfig appConfig;
  /**
   * Chosen once by getCertStorage; an EmptyCertStorage here means the static CA store is used
   * instead of client-supplied roots.
   */
  private CertStorage certStorage;

  public InternalFiscalClientFactory(FiscalClientConfig config) {
    this.config = config;
  }

  @Override
  public FiscalClient createClient() {
    insertProvider();

    try {
      AppConfig config = getConfig();
      // Revocation checking is enabled for the fiscal-server connection, unlike the revocation
      // service's own connection.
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
      // The revocation service's HTTP client uses a socket factory with revocation checking turned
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
  public MessageDigest createMessageDigest(String algorithm) throws IllegalStateException {
    insertProvider();
    try {
      return new DefaultMessageDigest(algorithm);
    } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
      throw new IllegalStateException("MessageDigest initialization failed", e);
    }
  }

  @Override
  public CertificateAuthorityStore createCertificateAuthorityStore() throws IllegalStateException {
    insertProvider();
    try {
      StaticCACertStore staticCACertStore = StaticCACertStore.getInstance();
      CertStorage certStorage = getCertStorage();
      // EmptyCertStorage marks every trust mode other than clientRootMode; in that case the
      // bundled static CA store backs the authority store.
      if (certStorage instanceof EmptyCertStorage) {
        return new DefaultCertificateAuthorityStore(staticCACertStore);
      } else {
        return new ClientVerifyResourcesCertificateAuthorityStore(certStorage);
      }

    } catch (IllegalStateException e) {
      throw e;
    } catch (Exception e) {
      throw new IllegalStateException("CertificateAuthorityStore initialization failed", e);
    }
  }

  /**
   * Inserting at position 1 gives the provider first priority for algorithm lookups; the name
   * check stops repeated calls from inserting another copy once a provider under that name is
   * registered.
   */
  private void insertProvider() {
    if (Security.getProvider("AvAndroidProvider") == null) {
      Security.insertProviderAt(new AvProvider(), 1);
    }
  }

  private SSLSocketFactory createSslSocketFactory(boolean revocationEnabled) {
    try {
      StaticCACertStore staticCACertStore = StaticCACertStore.getInstance();
      return new SSLSocketFactoryBuilder(staticCACertStore, revocationEnabled, getCertStorage()).build();
    } catch (Exception e) {
      throw new IllegalStateException("TLS initialization failed", e);
    }
  }

  /**
   * A MalformedURLException from the AppConfig constructor propagates and leaves the field null,
   * so the next call tries again.
   */
  private AppConfig getConfig() throws MalformedURLException {
    if (appConfig == null) {
      appConfig = new AppConfig(config);
    }
    return appConfig;
  }

  private CertStorage getCertStorage() throws MalformedURLException {
    if (certStorage == null) {
      ClientCAStore clientCAStore = getConfig().getFiscalServerConfig().getClientCAStore();
      // Only clientRootMode reads roots, intermediates and CRLs from the ClientCAStore; any other
      // mode yields an EmptyCertStorage.
      if (clientCAStore.getTrustMode() == FiscalTrustConfig.RootMode.clientRootMode) {
        certStorage = new FiscalTrustConfigCertStorage(clientCAStore);
      } else {
        certStorage = new EmptyCertStorage();
      }
    }
    return certStorage;
  }

}

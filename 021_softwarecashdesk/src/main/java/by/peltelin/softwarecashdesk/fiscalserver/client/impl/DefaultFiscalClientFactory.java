/*
 * Passes every factory call to one InternalFiscalClientFactory built from the config at
 * construction. This public class adds only the null check and keeps the internal factory out of
 * callers' reach.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl;

import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClient;
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClientConfig;
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClientFactory;
import by.peltelin.softwarecashdesk.fiscalserver.client.MessageDigest;
import by.peltelin.softwarecashdesk.fiscalserver.client.ca.CertificateAuthorityStore;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.RevocationService;

/**
 * Фабрика клиента сервера фискализации для приложений.
 */
public class DefaultFiscalClientFactory implements FiscalClientFactory {

  private final InternalFiscalClientFactory factory;

  public DefaultFiscalClientFactory(FiscalClientConfig config) {
    // Rejecting null here makes a missing config fail at construction rather than at the first
    // create call.
    if (config == null) {
      throw new IllegalArgumentException("config == null");
    }
    this.factory = new InternalFiscalClientFactory(config);
  }

  /**
   * Each create method returns whatever the internal factory returns and lets its
   * IllegalStateException pass through uncaught.
   */
  @Override
  public FiscalClient createClient() throws IllegalStateException {
    return factory.createClient();
  }

  @Override
  public RevocationService createRevocationService() throws IllegalStateException {
    return factory.createRevocationService();
  }

  @Override
  public MessageDigest createMessageDigest(String algorithm) throws IllegalStateException {
    return factory.createMessageDigest(algorithm);
  }

  @Override
  public CertificateAuthorityStore createCertificateAuthorityStore() throws IllegalStateException {
    return factory.createCertificateAuthorityStore();
  }
}

/*
 * CertStorage backed by a ClientCAStore; each call returns a new resources object that is
 * registered as a user of that store until it is closed.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import by.peltelin.softwarecashdesk.fiscalserver.client.ClientCAStore;

public class FiscalTrustConfigCertStorage implements CertStorage {

  private ClientCAStore clientCAStore;

  public FiscalTrustConfigCertStorage(ClientCAStore clientCAStore) {
    this.clientCAStore = clientCAStore;
  }

  @Override
  public CertVerificationResources getCertVerificationResources() throws CertReadException {
    return TrustConfigCertVerificationResources.createFrom(clientCAStore);
  }
}

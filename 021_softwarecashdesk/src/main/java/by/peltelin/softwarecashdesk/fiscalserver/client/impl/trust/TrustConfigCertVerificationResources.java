/*
 * Exposes a ClientCAStore's root, intermediate and CRL lists as CertVerificationResources by
 * delegating each getter to the store on every call.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import by.peltelin.softwarecashdesk.fiscalserver.client.ClientCAStore;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

public class TrustConfigCertVerificationResources implements CertVerificationResources {

  private final ClientCAStore clientCAStore;

  private TrustConfigCertVerificationResources(ClientCAStore clientCAStore) {
    this.clientCAStore = clientCAStore;
  }

  public static TrustConfigCertVerificationResources createFrom(ClientCAStore clientCAStore) {
    // addUser runs before the object is built, and close calls removeUser, so each instance from
    // createFrom must be closed exactly once to balance the pair.
    clientCAStore.addUser();
    return new TrustConfigCertVerificationResources(clientCAStore);
  }

  @Override
  public List<X509Certificate> getRootCertList() {
    return clientCAStore.getClientRootStore();
  }

  @Override
  public List<X509Certificate> getIntermediateCertList() {
    return clientCAStore.getClientCertStore();
  }

  @Override
  public List<X509CRL> getCrlList() {
    return clientCAStore.getClientCrlStore();
  }

  @Override
  public void close() throws Exception {
    clientCAStore.removeUser();
  }

}

/*
 * Null-object CertStorage whose verification resources return null for the root, intermediate and
 * CRL lists and release nothing on close. InternalFiscalClientFactory and SSLSocketFactoryBuilder
 * test for this type to fall back to the static CA store.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

public class EmptyCertStorage implements CertStorage {

  @Override
  public CertVerificationResources getCertVerificationResources() throws CertReadException {

    return new CertVerificationResources() {
      @Override
      public List<X509Certificate> getRootCertList() {
        return null;
      }

      @Override
      public List<X509Certificate> getIntermediateCertList() {
        return null;
      }

      @Override
      public List<X509CRL> getCrlList() {
        return null;
      }

      @Override
      public void close() throws Exception {

      }
    };
  }
}

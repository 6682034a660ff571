/*
 * Builds a TLS SSLSocketFactory whose trust decisions come from one of two sources. One is a
 * custom AvClientTrustManager over client-supplied certificates; the other is a standard PKIX
 * trust manager over the AvRoot keystore and the static CA certificates. The CertStorage type
 * picks the path, and the revocation flag is passed through to either one.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl;

import by.peltelin.crypto.conscrypt.StaticCACertStore;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.AvClientTrustManager;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.CertStorage;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.EmptyCertStorage;

import java.security.KeyStore;
import java.security.cert.CertStore;
import java.security.cert.PKIXBuilderParameters;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

class SSLSocketFactoryBuilder {

  private final StaticCACertStore staticCACertStore;
  private final boolean revocationEnabled;
  private final CertStorage certStorage;

  public SSLSocketFactoryBuilder(StaticCACertStore staticCACertStore, boolean revocationEnabled, CertStorage certStorage) {
    this.staticCACertStore = staticCACertStore;
    this.revocationEnabled = revocationEnabled;
    this.certStorage = certStorage;
  }

  SSLSocketFactory build() throws Exception {
    TrustManager[] tm = createTrustManagers();
    SSLContext sslContext = SSLContext.getInstance("TLS");
    // No key managers are given, so the context presents no client certificate; a null
    // SecureRandom selects the default source.
    sslContext.init(null, tm, null);
    return sslContext.getSocketFactory();
  }

  private TrustManager[] createTrustManagers() throws Exception {

    // Any storage other than EmptyCertStorage hands all chain checking to the custom trust
    // manager.
    if (!(certStorage instanceof EmptyCertStorage)) {
      TrustManager avClientTrustManager = new AvClientTrustManager(certStorage, revocationEnabled);
      return new TrustManager[]{avClientTrustManager};
    }

    CertStore certStore = staticCACertStore.getCertStore();
    KeyStore ks = KeyStore.getInstance("AvRoot");
    // Loading with a null stream and password initialises the keystore from its provider; its
    // trusted entries become the PKIX trust anchors, and the PKIXBuilderParameters constructor
    // throws if there are none.
    ks.load(null, null);
    PKIXBuilderParameters builderParameters = new PKIXBuilderParameters(ks, null);
    // The static CA certificates supply intermediates for path building.
    builderParameters.addCertStore(certStore);
    builderParameters.setRevocationEnabled(revocationEnabled);
    CertPathTrustManagerParameters trustManagerParams = new CertPathTrustManagerParameters(builderParameters);
    String tmDefaultAlg = TrustManagerFactory.getDefaultAlgorithm();
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmDefaultAlg);
    tmf.init(trustManagerParams);
    return tmf.getTrustManagers();
  }

}

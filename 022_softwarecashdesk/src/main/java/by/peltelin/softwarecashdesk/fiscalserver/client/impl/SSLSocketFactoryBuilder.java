/*
 * Builds the TLS socket factory used to reach the fiscal server, and only the trust managers are
 * chosen here. In client root mode an AvClientTrustManager checks chains against the certificates
 * from the trust configuration. In any other mode a PKIX trust manager from the default factory
 * takes its anchors from an AvRoot key store and finds intermediates in the static CA cert store.
 * The revocation flag is passed to whichever path runs.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl;

import by.peltelin.crypto.conscrypt.StaticCACertStore;
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalTrustConfig;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.AvClientTrustManager;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.CertStorage;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.FiscalTrustConfigCertStorage;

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
    private final FiscalTrustConfig trustConfig;

    public SSLSocketFactoryBuilder(StaticCACertStore staticCACertStore, boolean revocationEnabled, FiscalTrustConfig trustConfig) {
        this.staticCACertStore = staticCACertStore;
        this.revocationEnabled = revocationEnabled;
        this.trustConfig = trustConfig;
    }

    SSLSocketFactory build() throws Exception{
        TrustManager[] tm = createTrustManagers();

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers and a null random source leave both to the provider's defaults; only
        // the trust managers are supplied.
        sslContext.init(null, tm, null);
        return sslContext.getSocketFactory();
    }

    private TrustManager[] createTrustManagers() throws Exception {
        // client root mode: verify against the certificates from the client's trust config
        if (trustConfig.getTrustMode() == FiscalTrustConfig.RootMode.clientRootMode) {
            CertStorage certStorage =  new FiscalTrustConfigCertStorage(trustConfig);
            TrustManager avClientTrustManager = new AvClientTrustManager(certStorage, revocationEnabled);
            return new TrustManager[]{avClientTrustManager};
        }

        CertStore certStore = staticCACertStore.getCertStore();

        // PKIXBuilderParameters below takes its trust anchors from this store's trusted
        // certificate entries and throws if there are none.
        KeyStore ks = KeyStore.getInstance("AvRoot");
        ks.load(null, null);

        PKIXBuilderParameters builderParameters = new PKIXBuilderParameters(ks, null);
        // Static CA certificates supply the intermediates for path building.
        builderParameters.addCertStore(certStore);
        builderParameters.setRevocationEnabled(revocationEnabled);
        CertPathTrustManagerParameters trustManagerParams = new CertPathTrustManagerParameters(builderParameters);

        // Initialising with CertPathTrustManagerParameters needs a default algorithm that accepts
        // PKIX parameters; any other algorithm throws InvalidAlgorithmParameterException.
        String tmDefaultAlg = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmDefaultAlg);
        tmf.init(trustManagerParams);
        return tmf.getTrustManagers();
    }
}

/*
 * Adapts a FiscalTrustConfig into a CertStorage. Each call wraps the config's client root, cert
 * and CRL stores, with the cert store in the intermediate slot, in a
 * NotCloseableCertVerificationResources, so closing the result leaves the config's lists alone.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalTrustConfig;

public class FiscalTrustConfigCertStorage implements CertStorage{

    private FiscalTrustConfig fiscalTrustConfig;

    public FiscalTrustConfigCertStorage(FiscalTrustConfig fiscalTrustConfig) {
        this.fiscalTrustConfig = fiscalTrustConfig;
    }

    @Override
    public CertVerificationResources getCertVerificationResources() throws CertReadException {
        return new NotCloseableCertVerificationResources(fiscalTrustConfig.getClientRootStore(),
                fiscalTrustConfig.getClientCertStore(), fiscalTrustConfig.getClientCrlStore());
    }
}

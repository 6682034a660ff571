package by.peltelin.softwarecashdesk.fiscalserver.client;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * {@link ClientCAStore} interface defines the structure and functions to manage a list
 * of verifying certificates and crls.
 */
public interface ClientCAStore {

    /**
     * Method returns trusted certificates storage mode.
     *
     * @return trusted certificates storage mode.
     */
    FiscalTrustConfig.RootMode getTrustMode();

    /**
     * Method returns the store of trusted root certificates.
     *
     * @return the store of trusted root certificates.
     */
    List<X509Certificate> getClientRootStore();

    /**
     * Method returns trusted certificates store.
     *
     * @return trusted certificates store.
     */
    List<X509Certificate> getClientCertStore();

    /**
     * Method returns store of revoked certificates.
     *
     * @return store of revoked certificates.
     */
    List<X509CRL> getClientCrlStore();

    /**
     * Method locks certificate verification structure. The structure is locked till next
     * {@link ClientCAStore#removeUser()} method call.
     */
    void addUser();

    /**
     * Method unlocks certificate verification structure. The structure may be changed after this call.
     */
    void removeUser();
}

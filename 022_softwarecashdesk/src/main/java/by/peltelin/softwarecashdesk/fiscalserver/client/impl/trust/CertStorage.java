/*
 * Supplies AvClientTrustManager with roots, intermediates and CRLs for each check.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

public interface CertStorage {
    CertVerificationResources getCertVerificationResources() throws CertReadException;
}

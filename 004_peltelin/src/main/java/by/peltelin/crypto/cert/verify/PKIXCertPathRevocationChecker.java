/*
 * Interface for switching certificate revocation checking on or off, and for querying that
 * setting.
 */
package by.peltelin.crypto.cert.verify;

public interface PKIXCertPathRevocationChecker {
    void setRevocationEnabled(boolean revocationEnabled);

    boolean isPerfomRevocationCheck();
}

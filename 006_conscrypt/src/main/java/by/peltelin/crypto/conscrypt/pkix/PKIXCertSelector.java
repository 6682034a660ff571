package by.peltelin.crypto.conscrypt.pkix;

/**
 * Target selector for PKIX path building: matches the given certificate, valid at the given date.
 */
public class PKIXCertSelector extends java.security.cert.X509CertSelector {
}

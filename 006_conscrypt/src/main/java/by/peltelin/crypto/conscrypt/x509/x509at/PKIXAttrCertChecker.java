/*
 * Declares a cloneable checker that names the extensions it supports and checks an attribute
 * certificate against two certificate paths and a set of unresolved critical extensions, throwing
 * CertPathValidatorException on rejection.
 */
package by.peltelin.crypto.conscrypt.x509.x509at;

import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.util.Collection;
import java.util.Set;

public abstract class PKIXAttrCertChecker implements Cloneable {
	 public abstract Set getSupportedExtensions();
	 
	 public abstract void check(X509AttributeCertificate attrCert, CertPath certPath, CertPath holderCertPath, Collection unresolvedCritExts) throws CertPathValidatorException;

	 @Override
	 public abstract Object clone();
}

package by.peltelin.crypto.tool;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

/**
 * Generates file names for certificates and CRLs according to a certificate store layout. Store layout gives file name convention according to
 * hash values.
 */
public interface CertNameGenerator
{

	/**
	 * Generates file name for certificate
	 * 
	 * @param cert
	 *            Certificate
	 * @return File name
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public String generateCertName(X509Certificate cert) throws IOException, GeneralSecurityException;

	/**
	 * Generates file name for CRL
	 * 
	 * @param crl
	 *            Certificate revocation list
	 * @return File name
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public String generateCRLName(X509CRL crl) throws IOException, GeneralSecurityException;

}

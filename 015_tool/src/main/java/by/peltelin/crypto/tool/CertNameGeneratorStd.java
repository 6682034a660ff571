/*
 * Names certificates by the SHA-1 digest of their full DER encoding, and CRLs by the full SHA-1
 * digest of the issuer's DER name, both returned as hex.
 */
package by.peltelin.crypto.tool;

import by.peltelin.crypto.util.ByteArrayUtil;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

/**
 * Generator for standard certificate file name based on the SHA-1 hash
 * 
 */
public class CertNameGeneratorStd implements CertNameGenerator
{

	@Override
	public String generateCRLName(X509CRL crl) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, IOException
	{
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		X500Principal issuer = crl.getIssuerX500Principal();
		// Only the issuer name is hashed, so successive CRLs from one issuer map to the same name.
		md.update(issuer.getEncoded());
		byte[] nameBlob = md.digest();

		return ByteArrayUtil.toHexString(nameBlob);
	}

	@Override
	public String generateCertName(X509Certificate cert) throws IOException, NoSuchAlgorithmException, InvalidAlgorithmParameterException,
			CertificateEncodingException
	{
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		// The whole encoding is hashed, so a renewed certificate with the same subject and key
		// still gets a new name.
		md.update(cert.getEncoded());
		byte[] digest = md.digest();
		return ByteArrayUtil.toHexString(digest);
	}

}

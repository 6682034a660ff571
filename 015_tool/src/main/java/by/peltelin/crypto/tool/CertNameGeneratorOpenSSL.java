/*
 * Names certificates by the SHA-1 digest of their full DER encoding, and CRLs by the first four
 * bytes of the SHA-1 digest of the issuer's DER name, both as hex.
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
 * Generator for OpenSSL-compatible certificate file name
 * 
 */
public class CertNameGeneratorOpenSSL implements CertNameGenerator
{

	@Override
	public String generateCRLName(X509CRL crl) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, IOException
	{
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		X500Principal issuer = crl.getIssuerX500Principal();
		md.update(issuer.getEncoded());
		byte[] nameBlob = md.digest();
		// Only the issuer is hashed, so every CRL from one issuer gets the same name. Keeping four
		// of SHA-1's twenty bytes gives short names, but distinct issuers can share one.
		byte[] result = new byte[4];

		// get first four bytes of the SHA1 hash
		System.arraycopy(nameBlob, 0, result, 0, result.length);
		return ByteArrayUtil.toHexString(result);
	}

	@Override
	public String generateCertName(X509Certificate cert) throws IOException, NoSuchAlgorithmException, InvalidAlgorithmParameterException,
			CertificateEncodingException
	{
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		// The whole encoding is hashed, so any change to the certificate gives a different name.
		md.update(cert.getEncoded());
		byte[] digest = md.digest();
		return ByteArrayUtil.toHexString(digest);
	}

}

/*
 * Names certificates and CRLs by a parameterised Bhf digest. Each call creates its own digest,
 * sets the length and PRM_H parameter, hashes a DER-encoded name followed by a key identifier when
 * one is present, and returns the digest as hex. Certificates hash the subject name plus the
 * subject key identifier. CRLs hash the issuer name plus the authority key identifier's key id. So
 * a CRL whose issuer encoding and key id match a certificate's subject encoding and key identifier
 * gets that certificate's name.
 */
package by.peltelin.crypto.tool;

import by.peltelin.crypto.provider.MessageDigestParameterBhf;
import by.peltelin.crypto.provider.Pkcs11MessageDigestIntf;
import by.peltelin.crypto.util.ByteArrayUtil;
import by.peltelin.crypto.x509.extensions.SubjectKeyIdentifierExtensionImpl;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import sun.security.util.DerValue;
import sun.security.x509.AuthorityKeyIdentifierExtension;
import sun.security.x509.KeyIdentifier;
import sun.security.x509.SubjectKeyIdentifierExtension;

/**
 * Generator for certificate file name based on the Bhf hash
 * 
 */
public class CertNameGeneratorBel implements CertNameGenerator
{

	/**
	 * Length value passed to MessageDigestParameterBhf. Both methods use it, which keeps CRL names
	 * comparable with certificate names.
	 */
	private final static int HASH_LENGTH = 142;

	/**
	 * Hash parameter for Bhf algorithm
	 */
	private final static byte[] PRM_H = new byte[] { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
			(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
			(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
			(byte) 0xAA, (byte) 0xAA, };

	@Override
	public String generateCRLName(X509CRL crl) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, IOException
	{
		// The provider registered for Bhf must return an object implementing
		// Pkcs11MessageDigestIntf, or the cast below throws ClassCastException. The parameter is
		// set before any update, so every hashed byte uses it.
		MessageDigest md = MessageDigest.getInstance("Bhf");
		// set digest length
		MessageDigestParameterBhf param = new MessageDigestParameterBhf(HASH_LENGTH, PRM_H);
		((Pkcs11MessageDigestIntf) md).setParameter(param);

		// get value of the issuer DN
		X500Principal issuer = crl.getIssuerX500Principal();
		md.update(issuer.getEncoded());

		// get value of AuthorityKeyIdentifier extension, if present
		byte[] extValue = crl.getExtensionValue("2.5.29.35");
		// getExtensionValue returns the extension wrapped in a DER OCTET STRING, so getOctetString
		// unwraps it before parsing. Without the extension only the issuer name is hashed.
		if (extValue != null)
		{
			AuthorityKeyIdentifierExtension authKeyIDExt = new AuthorityKeyIdentifierExtension(Boolean.FALSE, new DerValue(extValue).getOctetString());
			KeyIdentifier keyId = (KeyIdentifier) authKeyIDExt.get(AuthorityKeyIdentifierExtension.KEY_ID);
			// An authority key identifier may hold only an issuer name and serial; then KEY_ID is
			// null and nothing more is hashed.
			if (keyId != null)
			{
				md.update(keyId.getIdentifier());
			}
		}

		byte[] nameBlob = md.digest();
		return ByteArrayUtil.toHexString(nameBlob);
	}

	@Override
	public String generateCertName(X509Certificate cert) throws IOException, NoSuchAlgorithmException, InvalidAlgorithmParameterException
	{
		MessageDigest md = MessageDigest.getInstance("Bhf");
		MessageDigestParameterBhf param = new MessageDigestParameterBhf(HASH_LENGTH, PRM_H);
		((Pkcs11MessageDigestIntf) md).setParameter(param);

		// get value of the subject DN
		X500Principal subject = cert.getSubjectX500Principal();
		md.update(subject.getEncoded());

		// get value of SubjectKeyIdentifier extension, if present
		byte[] extValue = cert.getExtensionValue("2.5.29.14");
		if (extValue != null)
		{
			// The subject key identifier is unwrapped from its OCTET STRING in the same way and
			// hashed after the subject name.
			SubjectKeyIdentifierExtensionImpl subjextKeyIDExt = new SubjectKeyIdentifierExtensionImpl(new SubjectKeyIdentifierExtension(Boolean.FALSE, new DerValue(
					extValue).getOctetString()));
			md.update(subjextKeyIDExt.getSubjectKeyId());
		}

		byte[] nameBlob = md.digest();
		return ByteArrayUtil.toHexString(nameBlob);
	}
}

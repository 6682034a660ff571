/*
 * Builds or reads an OCSP CertID and writes it back as DER. One constructor hashes the issuer's
 * name and key with SHA-1; the other reads the four fields in their fixed order. equals compares
 * all four fields, so a parsed CertID can be compared with a built one.
 */
package by.peltelin.crypto.ocsp;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.x509.AlgorithmId;

/**
 * CertID of RFC 6960: the hashes of the issuer's name and key with the certificate's serial number.
 * Built here with SHA-1, as the responders expect.
 */
public class CertId
{
	private final AlgorithmId hashAlgorithm;
	private final byte[] issuerNameHash;
	private final byte[] issuerKeyHash;
	private final BigInteger serialNumber;

	/**
	 * Identifies cert, issued by issuer.
	 */
	public CertId(X509Certificate cert, X509Certificate issuer) throws IOException, NoSuchAlgorithmException
	{
		this.hashAlgorithm = AlgorithmId.get("SHA-1");
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		// MessageDigest.digest resets the digest after each call, so the same instance serves for
		// the key hash too.
		this.issuerNameHash = md.digest(issuer.getSubjectX500Principal().getEncoded());
		// the key hash covers the subjectPublicKey BIT STRING value, without tag and length
		DerValue spki = new DerValue(issuer.getPublicKey().getEncoded());
		// Reads past the algorithm identifier of the SubjectPublicKeyInfo, so the next value is
		// the BIT STRING.
		spki.data.getDerValue();
		this.issuerKeyHash = md.digest(spki.data.getBitString());
		this.serialNumber = cert.getSerialNumber();
	}

	public CertId(DerValue val) throws IOException
	{
		if (val.tag != DerValue.tag_Sequence)
			throw new IOException("CertID: SEQUENCE expected");
		// Fields must come in this order; a value with the wrong tag makes the read throw
		// IOException.
		this.hashAlgorithm = AlgorithmId.parse(val.data.getDerValue());
		this.issuerNameHash = val.data.getOctetString();
		this.issuerKeyHash = val.data.getOctetString();
		this.serialNumber = val.data.getBigInteger();
	}

	public void encode(DerOutputStream out) throws IOException
	{
		DerOutputStream tmp = new DerOutputStream();
		hashAlgorithm.encode(tmp);
		tmp.putOctetString(issuerNameHash);
		tmp.putOctetString(issuerKeyHash);
		tmp.putInteger(serialNumber);
		// The fields are written in the order the parsing constructor reads them and are wrapped
		// in one SEQUENCE.
		out.write(DerValue.tag_Sequence, tmp);
	}

	public byte[] getIssuerNameHash()
	{
		return issuerNameHash;
	}

	public byte[] getIssuerKeyHash()
	{
		return issuerKeyHash;
	}

	public BigInteger getSerialNumber()
	{
		return serialNumber;
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof CertId))
			return false;
		CertId other = (CertId) obj;
		return hashAlgorithm.equals(other.hashAlgorithm) && Arrays.equals(issuerNameHash, other.issuerNameHash)
			&& Arrays.equals(issuerKeyHash, other.issuerKeyHash) && serialNumber.equals(other.serialNumber);
	}

	public int hashCode()
	{
		// Uses only the key hash and serial, which equals also compares, so equal CertIds hash
		// alike.
		return Arrays.hashCode(issuerKeyHash) ^ serialNumber.hashCode();
	}
}

/*
 * Reads a BasicOCSPResponse from DER and checks its signature. decodeNaked collects the single
 * responses and keeps the exact ResponseData encoding, the signature algorithm, the signature bits
 * and any certificates sent. verifySignature then checks that signature over the kept encoding, so
 * decodeNaked must run first; without it there are no certificates and the result is false.
 */
package by.peltelin.crypto.ocsp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import sun.security.util.DerValue;
import sun.security.x509.AlgorithmId;

/**
 * BasicOCSPResponse of RFC 6960: the signed response data and the responder's certificates.
 */
public class BasicOCSPResponse extends ResponseBytes
{
	private static Logger logger = Logger.getLogger(BasicOCSPResponse.class);

	/**
	 * ResponseData: the single responses; responder id, production time and extensions are skipped.
	 */
	public static class ResponseData
	{
		private final List<SingleResponse> responses = new ArrayList<SingleResponse>();

		public SingleResponse getSingleResponse(int index)
		{
			return responses.get(index);
		}

		public Iterator<SingleResponse> singleResponsesIterator()
		{
			return responses.iterator();
		}
	}

	private final ResponseData tbs = new ResponseData();
	private byte[] tbsEncoded;
	private AlgorithmId signatureAlgorithm;
	private byte[] signature;
	private final List<X509Certificate> certificates = new ArrayList<X509Certificate>();

	public void decodeNaked(DerValue val) throws IOException
	{
		if (val.tag != DerValue.tag_Sequence)
			throw new IOException("BasicOCSPResponse: SEQUENCE expected");
		DerValue data = val.data.getDerValue();
		if (data.tag != DerValue.tag_Sequence)
			throw new IOException("ResponseData: SEQUENCE expected");
		// The signature covers the whole ResponseData encoding, tag and length included, so it is
		// kept before the fields are read.
		tbsEncoded = data.toByteArray();
		while (data.data.available() > 0) {
			DerValue item = data.data.getDerValue();
			// Only the responses list is a plain SEQUENCE at this level; the other fields have
			// other tags and are read past unused.
			if (item.tag == DerValue.tag_Sequence) {
				while (item.data.available() > 0)
					tbs.responses.add(new SingleResponse(item.data.getDerValue()));
			}
		}
		signatureAlgorithm = AlgorithmId.parse(val.data.getDerValue());
		signature = val.data.getBitString();
		if (val.data.available() > 0) {
			DerValue certs = val.data.getDerValue();
			// Certificates come in an explicit [0] wrapping a SEQUENCE, each parsed by the X.509
			// factory in the order sent.
			if (certs.isContextSpecific((byte) 0)) {
				DerValue seq = certs.data.getDerValue();
				try {
					CertificateFactory cf = CertificateFactory.getInstance("X.509");
					while (seq.data.available() > 0) {
						byte[] cert = seq.data.getDerValue().toByteArray();
						certificates.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert)));
					}
				} catch (GeneralSecurityException e) {
					// A certificate that does not parse fails the whole decode.
					throw new IOException("BasicOCSPResponse: invalid certificate", e);
				}
			}
		}
	}

	public ResponseData getTbs()
	{
		return tbs;
	}

	/**
	 * @return the certificates the responder sent, its own first
	 */
	public List<X509Certificate> getCertificates()
	{
		// The list itself, not a copy; changes to it change which key verifySignature uses.
		return certificates;
	}

	/**
	 * Checks the signature over the response data with the key of the first certificate sent.
	 *
	 * @return false when it does not match, or no certificate came with the response
	 */
	public boolean verifySignature()
	{
		if (certificates.isEmpty())
			return false;
		try {
			// The JCA algorithm name comes from the parsed AlgorithmId; an unknown name or a bad
			// key is logged and yields false instead of an exception.
			Signature sig = Signature.getInstance(signatureAlgorithm.getName());
			sig.initVerify(certificates.get(0).getPublicKey());
			sig.update(tbsEncoded);
			return sig.verify(signature);
		} catch (GeneralSecurityException e) {
			logger.debug("verifySignature: ", e);
			return false;
		}
	}
}

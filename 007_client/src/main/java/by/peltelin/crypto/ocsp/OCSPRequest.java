/*
 * Collects single requests for CertIDs, or reads them from a DER request, and encodes an unsigned
 * request from them. The parsed and built forms share the same TBSRequest list.
 */
package by.peltelin.crypto.ocsp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;

/**
 * Unsigned OCSPRequest of RFC 6960.
 */
public class OCSPRequest
{
	/**
	 * TBSRequest: version 1, no requestor name, the list of single requests.
	 */
	public static class TBSRequest
	{
		private final List<SingleRequest> requests = new ArrayList<SingleRequest>();

		public int singleRequestsSize()
		{
			return requests.size();
		}

		public SingleRequest getSingleRequest(int index)
		{
			return requests.get(index);
		}
	}

	private final TBSRequest tbs = new TBSRequest();

	public OCSPRequest()
	{
	}

	/**
	 * Parses a DER encoded request; the optional version, requestor name, extensions and signature
	 * are skipped.
	 */
	public OCSPRequest(byte[] encoded) throws IOException
	{
		DerValue req = new DerValue(encoded);
		if (req.tag != DerValue.tag_Sequence)
			throw new IOException("OCSPRequest: SEQUENCE expected");
		DerValue tbsVal = req.data.getDerValue();
		if (tbsVal.tag != DerValue.tag_Sequence)
			throw new IOException("TBSRequest: SEQUENCE expected");
		while (tbsVal.data.available() > 0) {
			DerValue item = tbsVal.data.getDerValue();
			// Only the requestList is a plain SEQUENCE in TBSRequest; the tagged version,
			// requestor name and extensions are read past.
			if (item.tag == DerValue.tag_Sequence) {
				while (item.data.available() > 0)
					tbs.requests.add(new SingleRequest(item.data.getDerValue()));
			}
		}
	}

	public void addRequestFor(CertId certId)
	{
		tbs.requests.add(new SingleRequest(certId));
	}

	public TBSRequest getTbs()
	{
		return tbs;
	}

	public byte[] getEncoded() throws IOException
	{
		// Builds from the inside out: each SingleRequest, then the requestList SEQUENCE, the
		// TBSRequest SEQUENCE and the outer OCSPRequest SEQUENCE. The version is left out, so v1
		// applies, and no signature is added. With no requests the result is three nested empty
		// sequences.
		DerOutputStream list = new DerOutputStream();
		for (SingleRequest request : tbs.requests)
			request.encode(list);
		DerOutputStream tbsOut = new DerOutputStream();
		tbsOut.write(DerValue.tag_Sequence, list);
		DerOutputStream tbsSeq = new DerOutputStream();
		tbsSeq.write(DerValue.tag_Sequence, tbsOut);
		DerOutputStream out = new DerOutputStream();
		out.write(DerValue.tag_Sequence, tbsSeq);
		return out.toByteArray();
	}
}

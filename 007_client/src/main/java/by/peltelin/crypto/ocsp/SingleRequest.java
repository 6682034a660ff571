package by.peltelin.crypto.ocsp;

import java.io.IOException;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;

/**
 * Request of RFC 6960: one CertID; single request extensions are not sent and are skipped when read.
 */
public class SingleRequest
{
	private final CertId certId;

	public SingleRequest(CertId certId)
	{
		this.certId = certId;
	}

	public SingleRequest(DerValue val) throws IOException
	{
		if (val.tag != DerValue.tag_Sequence)
			throw new IOException("Request: SEQUENCE expected");
		this.certId = new CertId(val.data.getDerValue());
	}

	public void encode(DerOutputStream out) throws IOException
	{
		DerOutputStream tmp = new DerOutputStream();
		certId.encode(tmp);
		out.write(DerValue.tag_Sequence, tmp);
	}

	public CertId getCertId()
	{
		return certId;
	}
}

package by.peltelin.crypto.ocsp;

import java.io.IOException;
import java.util.Date;

import sun.security.util.DerValue;
import sun.security.x509.CRLReasonCodeExtension;

/**
 * RevokedInfo of RFC 6960: when, and why, the certificate was revoked.
 */
public class RevokedInfo extends CertStatus
{
	private final Date revocationTime;
	private final CRLReasonCodeExtension revocationReason;

	/**
	 * Reads the contents of the [1] IMPLICIT RevokedInfo; a missing reason reads as unspecified (0).
	 */
	public RevokedInfo(DerValue val) throws IOException
	{
		super(REVOKED);
		this.revocationTime = val.data.getGeneralizedTime();
		int reason = 0;
		if (val.data.available() > 0) {
			DerValue reasonVal = val.data.getDerValue();
			if (reasonVal.isContextSpecific((byte) 0))
				reason = reasonVal.data.getEnumerated();
		}
		this.revocationReason = new CRLReasonCodeExtension(reason);
	}

	public Date getRevocationTime()
	{
		return revocationTime;
	}

	public CRLReasonCodeExtension getRevocationReason()
	{
		return revocationReason;
	}
}

/*
 * Parses one DER SingleResponse in sequence order: the CertID, a status chosen by its context tag
 * ([0] good, [1] revoked via RevokedInfo, [2] unknown, any other tag throws IOException),
 * thisUpdate, and then optional tagged fields. Of those trailing fields only [0] is kept, as
 * nextUpdate; the rest are read and dropped.
 */
package by.peltelin.crypto.ocsp;

import java.io.IOException;
import java.util.Date;

import sun.security.util.DerValue;

/**
 * SingleResponse of RFC 6960: the status of one certificate and the window it holds for.
 */
public class SingleResponse
{
	private final CertId certId;
	private final CertStatus certStatus;
	private final Date thisUpdate;
	/**
	 * Not final because it is set only inside the trailing-field loop; it stays null when no [0]
	 * field follows thisUpdate.
	 */
	private Date nextUpdate;

	public SingleResponse(DerValue val) throws IOException
	{
		if (val.tag != DerValue.tag_Sequence)
			throw new IOException("SingleResponse: SEQUENCE expected");
		this.certId = new CertId(val.data.getDerValue());
		DerValue status = val.data.getDerValue();
		if (status.isContextSpecific((byte) 0))
			this.certStatus = new CertStatus(CertStatus.GOOD);
		else if (status.isContextSpecific((byte) 1))
			this.certStatus = new RevokedInfo(status);
		else if (status.isContextSpecific((byte) 2))
			this.certStatus = new CertStatus(CertStatus.UNKNOWN);
		else
			throw new IOException("SingleResponse: invalid certStatus tag " + status.tag);
		this.thisUpdate = val.data.getGeneralizedTime();
		while (val.data.available() > 0) {
			DerValue opt = val.data.getDerValue();
			if (opt.isContextSpecific((byte) 0))
				this.nextUpdate = opt.data.getGeneralizedTime();
		}
	}

	public CertId getCertId()
	{
		return certId;
	}

	public CertStatus getCertStatus()
	{
		return certStatus;
	}

	public Date getThisUpdate()
	{
		return thisUpdate;
	}

	/**
	 * @return the end of the window, or null when the responder gives none
	 */
	public Date getNextUpdate()
	{
		return nextUpdate;
	}
}

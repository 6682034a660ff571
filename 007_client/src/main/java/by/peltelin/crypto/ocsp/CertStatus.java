package by.peltelin.crypto.ocsp;

/**
 * CertStatus of a single response: 0 good, 1 revoked (then a {@link RevokedInfo}), 2 unknown.
 */
public class CertStatus
{
	public static final int GOOD = 0;
	public static final int REVOKED = 1;
	public static final int UNKNOWN = 2;

	private final int status;

	public CertStatus(int status)
	{
		this.status = status;
	}

	public int getStatus()
	{
		return status;
	}
}

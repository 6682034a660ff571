package by.peltelin.crypto.ocsp;

/**
 * Result of the responder certificate check.
 */
public class OCSPCertStatus
{
	public static final int CERT_VALID = 0;
	/** the responder certificate lacks id-pkix-ocsp-nocheck */
	public static final int NOCHECK_MISSED = 0x0B000002;
	/** the responder certificate is not signed by the issuer asked about */
	public static final int ISSUER_INVALID = 0x0B000003;

	private final int certStatusCode;

	public OCSPCertStatus(int certStatusCode)
	{
		this.certStatusCode = certStatusCode;
	}

	public boolean isCertValid()
	{
		return certStatusCode == CERT_VALID;
	}

	public int getCertStatusCode()
	{
		return certStatusCode;
	}
}

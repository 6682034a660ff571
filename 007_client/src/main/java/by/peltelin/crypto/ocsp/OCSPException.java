package by.peltelin.crypto.ocsp;

/**
 * Failure of an OCSP exchange: transport, encoding or an unusable response.
 */
public class OCSPException extends Exception
{
	private static final long serialVersionUID = 1L;

	public OCSPException(String message)
	{
		super(message);
	}

	public OCSPException(Throwable cause)
	{
		super(cause);
	}
}

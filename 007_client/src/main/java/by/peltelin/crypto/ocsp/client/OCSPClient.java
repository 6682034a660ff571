package by.peltelin.crypto.ocsp.client;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import by.peltelin.crypto.ocsp.BasicOCSPResponse;
import by.peltelin.crypto.ocsp.OCSPCertStatus;
import by.peltelin.crypto.ocsp.OCSPException;
import by.peltelin.crypto.ocsp.OCSPRequest;
import by.peltelin.crypto.ocsp.OCSPResponse;
import by.peltelin.crypto.ocsp.SingleResponse;
import by.peltelin.crypto.ocsp.client.protocol.RequestSender;
import by.peltelin.crypto.ocsp.extensions.OCSPExtensions;

/**
 * OCSP client: sends requests and checks the responder certificate and the response window.
 * The window may be widened by -Dby.peltelin.cryto.ocsp.tolerance=this,next (seconds, at most
 * 3600 each).
 */
public class OCSPClient
{
	private static Logger logger = Logger.getLogger(OCSPClient.class);

	public static final String TOLERANCE_PROPERTY = "by.peltelin.cryto.ocsp.tolerance";
	private static final long MAX_TOLERANCE = 3600;

	private final long thisTolerance;
	private final long nextTolerance;

	public OCSPClient()
	{
		long[] tolerance = {0, 0};
		String value = System.getProperty(TOLERANCE_PROPERTY);
		if (value != null) {
			String[] parts = value.split(",");
			for (int i = 0; i < parts.length && i < 2; i++) {
				try {
					tolerance[i] = Math.min(Math.max(Long.parseLong(parts[i].trim()), 0), MAX_TOLERANCE);
				} catch (NumberFormatException e) {
					logger.warn("OCSPClient: invalid tolerance " + value + ", using 0");
				}
			}
		}
		this.thisTolerance = tolerance[0] * 1000;
		this.nextTolerance = tolerance[1] * 1000;
	}

	public static String getVersion()
	{
		return "1.0";
	}

	public OCSPResponse sendRequest(RequestSender sender, OCSPRequest request) throws OCSPException
	{
		return sender.send(request);
	}

	/**
	 * Checks the responder certificate, the first one the response carries: the issuer itself may
	 * answer; a delegated responder must be signed by the issuer and carry id-pkix-ocsp-nocheck.
	 */
	public OCSPCertStatus verifyOCSPCert(BasicOCSPResponse response, X509Certificate issuer)
	{
		List<X509Certificate> certs = response.getCertificates();
		X509Certificate responder = certs.isEmpty() ? issuer : certs.get(0);
		if (responder.equals(issuer))
			return new OCSPCertStatus(OCSPCertStatus.CERT_VALID);
		try {
			responder.verify(issuer.getPublicKey());
			responder.checkValidity();
			List<String> keyUsage = responder.getExtendedKeyUsage();
			if (keyUsage == null || !keyUsage.contains("1.3.6.1.5.5.7.3.9"))
				return new OCSPCertStatus(OCSPCertStatus.ISSUER_INVALID);
		} catch (GeneralSecurityException e) {
			logger.debug("verifyOCSPCert: ", e);
			return new OCSPCertStatus(OCSPCertStatus.ISSUER_INVALID);
		}
		if (responder.getExtensionValue(OCSPExtensions.OcspNoCheck.toString()) == null)
			return new OCSPCertStatus(OCSPCertStatus.NOCHECK_MISSED);
		return new OCSPCertStatus(OCSPCertStatus.CERT_VALID);
	}

	/**
	 * @return 0 when the time lies in the response window widened by the tolerance, a negative
	 * number before it, a positive one after it
	 */
	public int checkResponseValidity(SingleResponse response, Date time)
	{
		if (time.getTime() < response.getThisUpdate().getTime() - thisTolerance)
			return -1;
		Date next = response.getNextUpdate();
		if (next != null && time.getTime() > next.getTime() + nextTolerance)
			return 1;
		return 0;
	}
}

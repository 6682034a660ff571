/*
 * Delivers each request through one OCSPHttpClient built in the constructor from the responder URL
 * and reused for every send. Any failure reaches the caller as that client's OCSPException.
 */
package by.peltelin.crypto.ocsp.client.protocol;

import java.net.URL;

import by.peltelin.crypto.ocsp.OCSPException;
import by.peltelin.crypto.ocsp.OCSPRequest;
import by.peltelin.crypto.ocsp.OCSPResponse;
import by.peltelin.crypto.ocsp.client.OCSPHttpClient;

/**
 * Sends the request as an HTTP POST of application/ocsp-request.
 */
public class HTTPRequestSender implements RequestSender
{
	private final OCSPHttpClient client;

	public HTTPRequestSender(URL url)
	{
		this.client = new OCSPHttpClient(url.toString());
	}

	public OCSPResponse send(OCSPRequest request) throws OCSPException
	{
		return client.getOCSPResponse(request);
	}
}

/*
 * Sends an OCSP request over a raw TCP socket: it connects to the URL's host and port, writes the
 * DER request, reads back exactly one DER value and wraps its bytes as the response. Each call
 * opens and closes its own socket.
 */
package by.peltelin.crypto.ocsp.client.protocol;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

import org.apache.log4j.Logger;

import by.peltelin.crypto.ocsp.OCSPException;
import by.peltelin.crypto.ocsp.OCSPRequest;
import by.peltelin.crypto.ocsp.OCSPResponse;
import by.peltelin.crypto.ocsp.client.OCSPHttpClient;

import sun.security.util.DerValue;

/**
 * Sends the DER request over a bare TCP connection to plain://host:port and reads one DER response.
 */
public class PlainRequestSender implements RequestSender
{
	private static Logger logger = Logger.getLogger(PlainRequestSender.class);

	private final URL url;

	public PlainRequestSender(URL url)
	{
		this.url = url;
	}

	public OCSPResponse send(OCSPRequest request) throws OCSPException
	{
		try (Socket socket = new Socket()) {
			// The URL needs an explicit port, because getPort gives -1 without one. The same
			// timeout limits the connect here and each read below.
			socket.connect(new InetSocketAddress(url.getHost(), url.getPort()), OCSPHttpClient.TIMEOUT_MILLIS);
			socket.setSoTimeout(OCSPHttpClient.TIMEOUT_MILLIS);
			logger.debug("send: connected to " + url);
			OutputStream out = socket.getOutputStream();
			out.write(request.getEncoded());
			out.flush();
			return new OCSPResponse(new DerValue(socket.getInputStream()).toByteArray());
		} catch (IOException e) {
			logger.debug("send: ", e);
			// Connect, timeout, write and DER parse failures all arrive here as IOException and
			// leave only as OCSPException with its message.
			throw new OCSPException("OCSP connection error. Reson: " + e.getMessage());
		}
	}
}

/*
 * Sends a DER-encoded OCSP request by HTTP POST to the responder URL given at construction and
 * parses the reply body into an OCSPResponse. getOCSPResponse opens the connection with connect
 * and read timeouts and writes the request bytes as application/ocsp-request. It reads the body in
 * chunks and passes the bytes to the OCSPResponse constructor. Transport and parse failures both
 * surface as OCSPException.
 */
package by.peltelin.crypto.ocsp.client;

import by.peltelin.crypto.ocsp.OCSPException;
import by.peltelin.crypto.ocsp.OCSPRequest;
import by.peltelin.crypto.ocsp.OCSPResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * Class constructs and sends HTTP POST data queries to url provided
 */
public class OCSPHttpClient
{
	private static Logger logger = Logger.getLogger(OCSPHttpClient.class);

	/** Connect and read timeout, so a responder that never answers ends the request. */
	public static final int TIMEOUT_MILLIS = 10000;

	/**
	 * Constructor of OCSPHttpClient
	 * @param ocspResponderUrl the OCSP Responder Url
	 */
	public OCSPHttpClient(String ocspResponderUrl)
	{
		logger.debug("OCSPHttpClient: initialize OCSPHttpClient.");
		this.ocspResponderUrl = ocspResponderUrl;
		logger.debug("OCSPHttpClient: ocspResponderUrl = " + ocspResponderUrl+".");
	}

	/**
	 * Send OCSPRequest message and read OCSPResponse
	 * @return OCSPResponse object
	 * @throws OCSPException
	 */
	public OCSPResponse getOCSPResponse(OCSPRequest ocspRequest) throws OCSPException
	{
		// Every path that reaches the OCSPResponse constructor has assigned this first, because
		// each IOException path ends in a throw.
		byte[] response = null;
		try
		{
		    // NullPointerException is not an IOException, so it escapes unwrapped rather than as
		    // an OCSPException.
		    if (ocspResponderUrl == null) {
                throw new NullPointerException("OCSPResponder URL cannot be null");
            }

			URL url = new URL(ocspResponderUrl);
			logger.debug("getOCSPResponse: connecting to OCSP service at: "+url+".");
			// Initialize connection to OCSP Responder
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(TIMEOUT_MILLIS);
			con.setReadTimeout(TIMEOUT_MILLIS);
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setRequestMethod("POST");

			con.setRequestProperty("Content-type", "application/ocsp-request");
			// The request is encoded before the headers are set so that Content-length matches the
			// bytes written below.
			byte[] ocspRequestEncoded = ocspRequest.getEncoded();
			con.setRequestProperty("Content-length", String.valueOf(ocspRequestEncoded.length));

			try {
			OutputStream out = con.getOutputStream();
			out.write(ocspRequestEncoded);
			out.flush();

			// A non-200 status is only logged; HttpURLConnection.getInputStream then throws for
			// codes of 400 and above, which lands in the catch below.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) logger.debug("getOCSPResponse: received HTTP error: "+con.getResponseCode() +" - "+ con.getResponseMessage()+".");

			logger.debug("getOCSPResponse: start reading OCSPResponse data.");

			InputStream in = con.getInputStream();
			int contentLength = con.getContentLength();
			logger.debug("getOCSPResponse: contentLength = "+contentLength+".");
			// Initial capacity follows the declared length up to 8192: 300 gives 300, while an
			// unknown length (-1) or 0 gives 8192.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(contentLength > 0 ? Math.min(contentLength, 8192) : 8192);
			byte[] chunk = new byte[4096];
			int count;
			long total = 0;
			// With a known length, reading stops at that many bytes; with -1 it runs to end of
			// stream; with 0 the loop never runs and the array is empty.
			while (contentLength < 0 || total < contentLength) {
				// For a length of 5000, the first read asks for up to 4096 bytes and the next for
				// at most 904, so no bytes past the declared length are read.
				int toRead = contentLength < 0 ? chunk.length : (int) Math.min(chunk.length, contentLength - total);
				count = in.read(chunk, 0, toRead);
				// A stream that ends early leaves a shorter array, which still goes to the parser.
				if (count == -1) break;
				buffer.write(chunk, 0, count);
				total += count;
			}
			response = buffer.toByteArray();
			logger.debug("getOCSPResponse: response data read successfully.");
			in.close();
			out.close();
			} catch (IOException ioe) {
				// Release the connection and its streams when the exchange fails
				con.disconnect();
				// Rethrown so the outer catch wraps it in an OCSPException carrying the message.
				throw ioe;
			}
		}
		catch (IOException e)
		{
			logger.debug("OCSPHttpClient: ", e);
			throw new OCSPException("OCSP connection error. Reson: "+e.getMessage());
		}
		// Bytes that do not decode as an OCSP response become an OCSPException wrapping the
		// IOException.
		try {
			return new OCSPResponse(response);
		} catch(IOException e) {
			throw new OCSPException(e);
		}
	}

	private String ocspResponderUrl;
}

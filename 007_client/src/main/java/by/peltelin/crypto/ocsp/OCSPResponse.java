/*
 * Parses an OCSPResponse once in the constructor: the status always, and the response bytes only
 * when the [0] element follows it.
 */
package by.peltelin.crypto.ocsp;

import java.io.IOException;

import sun.security.util.DerValue;

/**
 * OCSPResponse of RFC 6960: the response status, and for a successful one the response bytes.
 */
public class OCSPResponse
{
	/**
	 * Indexed by the status value; 4 has no name, so it reads like the fallback text for values
	 * out of range.
	 */
	private static final String[] STATUS_TEXT = {"successful", "malformedRequest", "internalError",
		"tryLater", "unknown (4)", "sigRequired", "unauthorized"};

	private final byte[] encoded;
	private final int responseStatus;
	private ResponseBytes responseBytes;

	public OCSPResponse(byte[] encoded) throws IOException
	{
		// Kept as a copy, and getEncoded copies again, so neither the caller's array nor the
		// returned one can change the stored bytes.
		this.encoded = encoded.clone();
		DerValue val = new DerValue(encoded);
		if (val.tag != DerValue.tag_Sequence)
			throw new IOException("OCSPResponse: SEQUENCE expected");
		this.responseStatus = val.data.getEnumerated();
		if (val.data.available() > 0) {
			DerValue bytes = val.data.getDerValue();
			if (!bytes.isContextSpecific((byte) 0))
				throw new IOException("OCSPResponse: [0] responseBytes expected");
			// The [0] tag is explicit, so the ResponseBytes SEQUENCE is the value inside it.
			this.responseBytes = ResponseBytes.decode(bytes.data.getDerValue());
		}
	}

	public byte[] getEncoded()
	{
		return encoded.clone();
	}

	public int getResponseStatus()
	{
		return responseStatus;
	}

	public String responseStatusToText()
	{
		if (responseStatus >= 0 && responseStatus < STATUS_TEXT.length)
			return STATUS_TEXT[responseStatus];
		return "unknown (" + responseStatus + ")";
	}

	/**
	 * @return the response bytes, null unless the status is successful
	 */
	public ResponseBytes getResponseBytes()
	{
		return responseBytes;
	}
}

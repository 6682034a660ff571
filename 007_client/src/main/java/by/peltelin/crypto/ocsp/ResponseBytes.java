package by.peltelin.crypto.ocsp;

import java.io.IOException;

import by.peltelin.crypto.ocsp.extensions.OCSPExtensions;

import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

/**
 * ResponseBytes of RFC 6960: a response of the type its object identifier names.
 */
public abstract class ResponseBytes
{
	/**
	 * @return an empty response of the given type, to be filled by {@link #decodeNaked(DerValue)}
	 * @throws IOException for a type other than id-pkix-ocsp-basic
	 */
	public static ResponseBytes create(ObjectIdentifier responseType) throws IOException
	{
		if (OCSPExtensions.OcspResponseBasic.equals(responseType))
			return new BasicOCSPResponse();
		throw new IOException("unsupported OCSP response type: " + responseType);
	}

	/**
	 * Reads the ResponseBytes SEQUENCE { responseType, response OCTET STRING }.
	 */
	static ResponseBytes decode(DerValue val) throws IOException
	{
		if (val.tag != DerValue.tag_Sequence)
			throw new IOException("ResponseBytes: SEQUENCE expected");
		ResponseBytes result = create(val.data.getOID());
		result.decodeNaked(new DerValue(val.data.getOctetString()));
		return result;
	}

	/**
	 * Reads the response itself, as it stands inside the OCTET STRING.
	 */
	public abstract void decodeNaked(DerValue val) throws IOException;
}

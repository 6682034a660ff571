package by.peltelin.crypto.ocsp.client.protocol;

import by.peltelin.crypto.ocsp.OCSPException;
import by.peltelin.crypto.ocsp.OCSPRequest;
import by.peltelin.crypto.ocsp.OCSPResponse;

/**
 * Carries an OCSP request to a responder and brings back its response.
 */
public interface RequestSender
{
	OCSPResponse send(OCSPRequest request) throws OCSPException;
}

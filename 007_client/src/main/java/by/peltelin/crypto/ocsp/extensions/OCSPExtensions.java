package by.peltelin.crypto.ocsp.extensions;

import by.peltelin.crypt.util.OidUtil;

import sun.security.util.ObjectIdentifier;

/**
 * Object identifiers of the OCSP profile (RFC 6960).
 */
public class OCSPExtensions
{
	/** id-pkix-ocsp-basic: the response type of a BasicOCSPResponse. */
	public static final ObjectIdentifier OcspResponseBasic = OidUtil.of(new int[] {1, 3, 6, 1, 5, 5, 7, 48, 1, 1});

	/** id-pkix-ocsp-nocheck: the responder certificate needs no revocation check. */
	public static final ObjectIdentifier OcspNoCheck = OidUtil.of(new int[] {1, 3, 6, 1, 5, 5, 7, 48, 1, 5});
}

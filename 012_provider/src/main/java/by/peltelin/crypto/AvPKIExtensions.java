/*
 * Builds every identifier once, during class initialization, by passing a dotted string to the
 * private oid helper. Most strings join one of four arc prefixes with a suffix. The constants are
 * shared ObjectIdentifier instances that key and algorithm classes return and encode, for example
 * as the AlgorithmIdentifier of public keys.
 */
package by.peltelin.crypto;

import sun.security.util.ObjectIdentifier;

/**
 * Object identifiers of the algorithms, parameter sets and certificate extensions the providers
 * and the PKI classes use. Bel* are the public arcs of the Belarusian standards (STB 1176.1,
 * STB 1176.2, STB 34.101.31, STB 34.101.45, GOST 28147-89 under 1.2.112.0.2.1.28147), GOSTR*
 * the GOST R 34.11-2012 identifiers; Av*, Nmc* and MNS* lie under the vendor arc
 * 1.3.6.1.4.1.12656.
 */
public final class AvPKIExtensions {

	private AvPKIExtensions() {
	}

	/**
	 * Wraps ObjectIdentifier.of, whose checked IOException cannot escape a static field
	 * initializer. Rethrowing it as ExceptionInInitializerError makes a malformed string stop the
	 * class from loading, and every later use then fails with NoClassDefFoundError.
	 */
	private static ObjectIdentifier oid(String value) {
		try {
			return ObjectIdentifier.of(value);
		} catch (java.io.IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Arc prefixes: each constant appends a suffix, so STB_34101 + ".45.2.1" gives
	 * 1.2.112.0.2.0.34.101.45.2.1. A suffix must start with a dot, or the last prefix arc and the
	 * first suffix arc run together.
	 */
	private static final String STB_1176 = "1.2.112.0.2.0.1176";
	private static final String STB_34101 = "1.2.112.0.2.0.34.101";
	private static final String GOST_28147 = "1.2.112.0.2.1.28147";
	private static final String VENDOR = "1.3.6.1.4.1.12656";

	// STB 1176.1 hash, STB 1176.2 signature and key agreement
	public static final ObjectIdentifier BelOidBhfHashA = oid(STB_1176 + ".1.13");
	/**
	 * Public key classes return these as their algorithm OID: BelOidBdsPre for PublicKeyBdsHash,
	 * BelOidBdsBdh for PublicKeyCompoundBds and BelOidBdsPreBdh for PublicKeyCompoundBdsHash.
	 */
	public static final ObjectIdentifier BelOidBds = oid(STB_1176 + ".2.2.1");
	public static final ObjectIdentifier BelOidBdsPre = oid(STB_1176 + ".2.2.2");
	public static final ObjectIdentifier BelOidBdsBdh = oid(STB_1176 + ".2.2.3");
	public static final ObjectIdentifier BelOidBdsPreBdh = oid(STB_1176 + ".2.2.4");
	public static final ObjectIdentifier BelOidBdsBhf = oid(STB_1176 + ".2.11");
	public static final ObjectIdentifier BelOidBdsPreBelt = oid(STB_1176 + ".2.12");
	public static final ObjectIdentifier BelOidBdhKeyTrans = oid(STB_1176 + ".2.34");

	// STB 34.101.31 belt
	public static final ObjectIdentifier BelOidBeltEcb256 = oid(STB_34101 + ".31.13");
	public static final ObjectIdentifier BelOidBeltCbc256 = oid(STB_34101 + ".31.23");
	public static final ObjectIdentifier BelOidBeltCfb256 = oid(STB_34101 + ".31.33");
	public static final ObjectIdentifier BelOidBeltCtr256 = oid(STB_34101 + ".31.43");
	public static final ObjectIdentifier BelOidBeltHash256 = oid(STB_34101 + ".31.81");

	// STB 34.101.45 bign
	public static final ObjectIdentifier BelOidBign = oid(STB_34101 + ".45.2.1");
	public static final ObjectIdentifier BelOidBignSignHBelt = oid(STB_34101 + ".45.12");
	public static final ObjectIdentifier BelOidBignKeytrans = oid(STB_34101 + ".45.41");
	public static final ObjectIdentifier BelOidBignParams1 = oid(STB_34101 + ".45.3.1");

	// GOST 28147-89
	public static final ObjectIdentifier BelOidG28147Ecb = oid(GOST_28147 + ".11");
	public static final ObjectIdentifier BelOidG28147Cfb = oid(GOST_28147 + ".12");
	public static final ObjectIdentifier BelOidG28147Ctr = oid(GOST_28147 + ".13");
	public static final ObjectIdentifier BelOidG28147Mac = oid(GOST_28147 + ".14");

	// GOST R 34.11-2012
	public static final ObjectIdentifier GOSTR341112256 = oid("1.2.643.7.1.1.2.2");
	public static final ObjectIdentifier GOSTR341112512 = oid("1.2.643.7.1.1.2.3");

	// vendor algorithms
	public static final ObjectIdentifier AvCspBhf = oid(VENDOR + ".1.1");
	public static final ObjectIdentifier AvCspBelT = oid(VENDOR + ".1.2");
	public static final ObjectIdentifier AvCspBds = oid(VENDOR + ".1.10");
	public static final ObjectIdentifier AvCspBdsNmc = oid(VENDOR + ".1.11");
	public static final ObjectIdentifier AvCspBdsBhf = oid(VENDOR + ".1.12");
	public static final ObjectIdentifier AvCspBdh = oid(VENDOR + ".1.20");
	/**
	 * AvCspBdsBdh and AvCspBdsProBdh are the algorithm OIDs of PublicKeyAvCompoundBds and
	 * PublicKeyAvCompoundBdsHash. Those classes share PKCS#11 key types with the classes under
	 * BelOidBdsBdh and BelOidBdsPreBdh and differ from them only in name and OID.
	 */
	public static final ObjectIdentifier AvCspBdsBdh = oid(VENDOR + ".1.30");
	public static final ObjectIdentifier AvCspBdsPro = oid(VENDOR + ".1.32");
	public static final ObjectIdentifier AvCspBdsProBhf = oid(VENDOR + ".1.33");
	public static final ObjectIdentifier AvCspBdsProBelT = oid(VENDOR + ".1.34");
	public static final ObjectIdentifier AvCspBdsProBdh = oid(VENDOR + ".1.35");
	public static final ObjectIdentifier AvCspOidBdhOneWayG28147ECB = oid(VENDOR + ".1.40");
	public static final ObjectIdentifier AvCsp_G28147_89_CFB = oid(VENDOR + ".1.50");
	public static final ObjectIdentifier AvCsp_G28147_89_CFB_PADDED = oid(VENDOR + ".1.51");
	public static final ObjectIdentifier AvCSPBelPBEGost2814789ECB = oid(VENDOR + ".1.60");

	// vendor parameter sets
	public static final ObjectIdentifier AvCSPOidGostSubstMailgov = oid(VENDOR + ".4.30.1");
	public static final ObjectIdentifier AvCAOidBaseParamsCsk = oid(VENDOR + ".7.2.2");

	// certificate and CRL extensions
	public static final ObjectIdentifier AvCmKeyCard = oid(VENDOR + ".5.1");
	public static final ObjectIdentifier AvCAExtPassport = oid(VENDOR + ".5.2");
	public static final ObjectIdentifier MNSCertExtUPID = oid(VENDOR + ".5.3");
	public static final ObjectIdentifier MNSCertExtOrgType = oid(VENDOR + ".5.4");
	public static final ObjectIdentifier MNSCertExtEGRCode = oid(VENDOR + ".5.5");
	public static final ObjectIdentifier NmcCrlNumberId = oid(VENDOR + ".5.6");
	public static final ObjectIdentifier NmcAuthorityKeyId = oid(VENDOR + ".5.7");
}

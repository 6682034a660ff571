package by.peltelin.xml.security;

import by.peltelin.crypt.util.OidUtil;
import sun.security.util.ObjectIdentifier;

/**
 * Constants for XML signature and XML encryption.
 */
public class AvXMLConstants {

	/**
	 * BelT digest algorithm URI.
	 */
    public static final String ALGO_ID_DIGEST_BELT = "http://www.w3.org/2000/09/xmldsig#belt";
    
    /**
     * AVBelt digest algorithm URI.
     */
    public static final String ALGO_ID_DIGEST_AVBELT = "http://www.w3.org/2000/09/xmldsig#avbelt";
    
    /**
     * AVBelt digest with AVBDS signature algorithm URI.
     */
    public static final String ALGO_ID_SIGNATURE_AVBELT_AVBDSHASH = "http://www.w3.org/2000/09/xmldsig#avbelt-avbdshash";

    public static final String ALGO_ID_SIGNATURE_BELT_BDSHASH = "http://www.w3.org/2000/09/xmldsig#belt-bdshash";

    /**
     * BelT digest with Bign signature algorithm URI.
     */
    public static final String ALGO_ID_SIGNATURE_BELT_BIGN = "http://www.w3.org/2000/09/xmldsig#belt-bign";

    /**
     * Key transport algorithm URI: one-way BDH key agreement with GOST 28147-89 ECB key wrapping.
     */
    public static final String ALGO_ID_KEYTRANSPORT_BDH_ONEWAY_GOST_28147_89_ECB = "http://www.w3.org/2001/04/xmlenc#bdh-oneway-gost-28147-89-ecb";

    /**
     * GOST 28147-89 CFB cipher algorithm URI.
     */
    public static final String ALGO_ID_CIPHER_GOST_28147_89_CFB = "http://www.w3.org/2001/04/xmlenc#gost-28147-89-cfb";
    
    /**
     * GOST 28147-89 S-boxes parameter set.
     */
    public static final ObjectIdentifier PARAM_OID_GOST_28147_89_7_5_2 = OidUtil.of(new int[] {1, 3, 6, 1, 4, 1, 12656, 7, 5, 2});

    /**
     * GOST 28147-89 S-boxes parameter set.
     */
    public static final ObjectIdentifier PARAM_OID_GOST_28147_89_7_5_3 = OidUtil.of(new int[] {1, 3, 6, 1, 4, 1, 12656, 7, 5, 3});
    
    /**
     * Local name of the child of the key-level xenc:EncryptionMethod that holds the sender public
     * value VA as Base64 text. It is looked up in the XML Encryption namespace.
     */
    public static final String TAG_VA = "VA";
    /**
     * Local name of the xenc:EncryptionMethod child that names an S-box parameter set as
     * "urn:oid:" followed by the dotted OID.
     */
    public static final String TAG_SBLOCK = "SBlock";

    /**
     * Only the length of this prefix is used when reading SBlock values. The prefix text itself is
     * not compared.
     */
    public static final String PREF_URN_OID = "urn:oid:";

}

package by.peltelin.crypto.conscrypt.pkcs7;

import by.peltelin.crypto.conscrypt.util.ObjectIdentifier;

/**
 * basic milestones, on which is built cms
 * 
 * <p>
 * definition of PKCS7 core types:
 * </p>
 * <p>
 * <h1>data (<code>PKCS7_DATA</code>)</h1>
 * The data field is the octet string comprising the content. The interpretation of this field is up to the content type specified in
 * the <code>type</code> field. The data field may be of any length, including zero length (subject to the limitations imposed by BER or
 * DER).
 * </p>
 * <p>
 * <h1>signedData (<code>PKCS7_SIGNED_DATA</code>)</h1>
 * The signedData type is intended to provide support for digital signatures (not necessarily with encryption). is the OID
 * <code>1.2.840.113549.1.7.2</code> define in PKCS 7 The signedData type consists of five fields:
 * <ul>
 * <li>version - The syntax version number. This field must have the value 1.</li>
 * <li>digestAlgorithms - The digest algorithms used in the message; that is, the message digest algorithms, if there are multiple
 * signers, that signers have agreed to use, to be used in digesting the content for signing.</li>
 * <li>contentInfo - An encapsulated <code>ContentInfo</code> object.</li>
 * <li>certificates - A collection of X.509 certificates and extended certificates ( [ISO11].) The certificates must be used to verify
 * the signatures in the signer information, though not every certificate need be used. This collection can contain more certificates
 * than are necessary for verifying the signatures. For example, the certificates might include an entire certification path for each
 * signer or certificates for algorithms other than those used for verifying the signatures. The collection must include enough
 * certificates to validate at least one of the signatures.
 * <li>crls A collection of X.509 certificate revocation lists (CRLs).
 * <li>signerInfos - A collection of per-signer information.</li>
 * </ul>
 * </p>
 * 
 * @see PKCS7
 * @see ContentInfo
 */
public class PKCS7ContentType {
	/** pkcs-7 id-data OBJECT IDENTIFIER == {iso(1) member-body(2) US(840) rsadsi(113549) pkcs(1) pkcs7(7) data(1)}  */
	public final static PKCS7ContentType PKCS7_DATA = new  PKCS7ContentType(ObjectIdentifier.of( new int[]{1, 2, 840, 113549, 1, 7, 1}));
	/** pkcs-7 id-signedData OBJECT IDENTIFIER ::= { iso(1) member-body(2) US(840) rsadsi(113549) pkcs(1) pkcs7(7) signedData(2) }*/
	public final static PKCS7ContentType PKCS7_SIGNED_DATA = new  PKCS7ContentType(ObjectIdentifier.of( new int[]{1, 2, 840, 113549, 1, 7, 2}));
	/** pkcs-7 id-envelopedData OBJECT IDENTIFIER ::={ iso(1) member-body(2) US(840) rsadsi(113549) pkcs(1) pkcs7(7) 3 }*/
	public final static PKCS7ContentType PKCS7_ENVELOPED_DATA = new  PKCS7ContentType(ObjectIdentifier.of( new int[]{1, 2, 840, 113549, 1, 7, 3}));
	/** pkcs-7 id-signedAndEnvelopedData OBJECT IDENTIFIER ::={ iso(1) member-body(2) US(840) rsadsi(113549) pkcs(1) pkcs7(7) 4 }*/
	public final static PKCS7ContentType PKCS7_SIGNED_AND_ENVELOPED_DATA = new  PKCS7ContentType(ObjectIdentifier.of( new int[]{1, 2, 840, 113549, 1, 7, 4}));
	/** pkcs-7 id-digestedData OBJECT IDENTIFIER ::={ iso(1) member-body(2) US(840) rsadsi(113549) pkcs(1) pkcs7(7) 5 } */
	public final static PKCS7ContentType PKCS7_DIGESTED_DATA = new  PKCS7ContentType(ObjectIdentifier.of( new int[]{1, 2, 840, 113549, 1, 7, 5}));
	/** pkcs-7 id-encryptedData OBJECT IDENTIFIER ::={ iso(1) member-body(2) US(840) rsadsi(113549) pkcs(1) pkcs7(7) 6 } */
	public final static PKCS7ContentType PKCS7_ENCRYPTED_DATA = new  PKCS7ContentType(ObjectIdentifier.of( new int[]{1, 2, 840, 113549, 1, 7, 6}));
	/** timestamp object */
	public final static PKCS7ContentType PKCS7_TIMESTAMP_TOKEN_INFO = new PKCS7ContentType(ObjectIdentifier.of(new int[] { 1, 2, 840, 113549, 1, 9, 16, 1, 4 }));

	/**
	 * This is the lookup table for getByOid and values(), so a new constant must be listed here
	 * too. The timestamp entry sits under the 1.2.840.113549.1.9 arc, not the 1.2.840.113549.1.7
	 * arc of the others.
	 */
	private final static PKCS7ContentType[] VALUES = { PKCS7_DATA, PKCS7_SIGNED_DATA, PKCS7_ENVELOPED_DATA, PKCS7_SIGNED_AND_ENVELOPED_DATA, PKCS7_DIGESTED_DATA, PKCS7_ENCRYPTED_DATA, PKCS7_TIMESTAMP_TOKEN_INFO };

	private ObjectIdentifier oid;
	/**
	 * The constructor is public, so any OID can be wrapped. The class does not override equals, so
	 * two instances with the same OID are not equal, and callers should compare getOid() instead.
	 */
	public PKCS7ContentType(ObjectIdentifier oid){
		this.oid = oid;
	}
	public ObjectIdentifier getOid() {
		return oid;
	}
	
	public static PKCS7ContentType getByOid(ObjectIdentifier oid) {
		// Linear match on OID equality. An unknown OID yields a new instance outside VALUES, so ==
		// against the constants works only for known types.
		for(PKCS7ContentType t : values()){
			if(t.getOid().equals(oid))return t;
		}
		return new PKCS7ContentType(oid);
	}
	/**
     * Return an array containing all of the predefined content types.
     */
    public static PKCS7ContentType[] values() {
        // Cloned so callers cannot reorder or replace the shared table.
        return VALUES.clone();
    }
	public static PKCS7ContentType getByNid(int nid) {
		try{
		return getByOid(ObjectIdentifier.getByNid(nid));
		}catch(IllegalArgumentException e){
			// Rethrown with the NID in the message. The original exception is not kept as the
			// cause.
			throw new IllegalArgumentException("No such content type with NID = "+nid);
		}
	}
}

package by.peltelin.crypto.cert;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Iterator;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.x509.AlgorithmId;
import sun.security.x509.CRLExtensions;
import sun.security.x509.X500Name;
import sun.security.x509.X509CRLEntryImpl;
import sun.security.x509.X509CRLImpl;

/**
 * X509 CRL implementation for the NMC CRL.
 *
 * The X.509 v2 CRL format is described below in ASN.1:
 * <pre>
 * CertificateList  ::=  SEQUENCE  {
 *     tbsCertList          TBSCertList,
 *     signatureAlgorithm   AlgorithmIdentifier,
 *     signatureValue       BIT STRING  }
 * </pre>
 * More information can be found in <a href="http://www.ietf.org/rfc/rfc3280.txt"/>RFC 3280: Internet X.509
 * Public Key Infrastructure Certificate and CRL Profile</a>.
 * 
 */
class X509CrlNmcImpl extends X509CRLImpl {

    /**
     * Both are set only by sign. infoSignAlgId is written into the TBSCertList, so calling
     * getTBSCertList or encodeInfo before sign throws NullPointerException.
     */
    private AlgorithmId			signAlgId;
    private AlgorithmId			infoSignAlgId;

    private CRLExtensions		crlExtensions;
    private boolean				isCRLExtension			= true;

    /*
     * Encoded TBSCertList. These encoded bytes are signed by the issuer
     * of this CRL.
     */
    private byte[]				tbsCertList	     		= null;

    /**
     * Null until sign completes, and getEncodedInternal throws until then.
     */
    private byte[]			signedCRL				= null;

    
	/**
	 * Create an X509CrlNmcImpl with the given CRL information and
	 * extensions.
	 *
	 * @param issuer name of the CRL issuer.
	 * @param thisDate time which sets the thisUpdate field of the CRL.
	 * @param nextDate time which sets the nextUpdate field of the CRL.
	 * @param badCerts the revoked certificate entries.
	 * @param extensions the CRL extensions.
	 */
	public X509CrlNmcImpl(X500Name issuer, Date thisDate,
				Date nextDate, 
				X509CRLEntry[] badCerts,
				CRLExtensions extensions) throws CRLException {
		
		super(issuer, thisDate, nextDate, badCerts, extensions);
		// Kept for TBSCertList encoding. The four-argument constructor leaves it null, so no
		// extensions are written.
		this.crlExtensions = extensions;
	}

	/**
     * Creates an instance of the X509CRL Impl.
     *
     * @param issuer name of X500Name value of the X500Name field of the CRL.
     * @param thisDate time of type Date which sets the value for the
     *   thisUpdate field of the CRL.
     * @param nextDate time of type Date which sets the value for the
     *   nextUpdate field of the CRL. Can be null.
     * @param badCerts array of X509CRLEntryImpl objects used as the
     *   values for the revokedCerts field of the CRL. Can be null.
     * @throws CRLException if the parameters are invalid.
     */
	public X509CrlNmcImpl(X500Name issuer, Date thisDate,
				Date nextDate, 
				X509CRLEntry[] badCerts) throws CRLException {
		
		super(issuer, thisDate, nextDate, badCerts);
	}
	
	/**
	 * Write the X509CRL information for NMC.
	 * Namely the ... thisUpdate, nextUpdate, version, revokedCerts (optional),
	 * theExtensions (optional).
	 *
	 * @param out the OutputStream to write into.
	 * @exception CRLException on encoding errors.
	 */
	public void encodeInfo(OutputStream out) throws CRLException {
		try {
			
		    out.write(getTBSCertList());
		
		} catch (IOException e) {
		    // Only the message text of the IOException is kept.
		    throw new CRLException("Encoding error: " + e.getMessage());
		}
	}
	
	/*
	 * Get the DER encoded CRLInfo. The result is cached and may
	 * be subsequently used to verify the CRL without re-encoding
	 * it.
	 */
	public byte[] getTBSCertList() throws CRLException {
		
		// Encoded once, then cached. A later sign call reuses these bytes, including the algorithm
		// identifier from the first call.
		if (tbsCertList == null)
		    tbsCertList = encodeTBSCertList();
		
		return tbsCertList;
	}

    /**
     * Translates CRL to its DER encoded form. See class description for ASN.1 
     * definition of DER.
     *
     *@return   DER encoded bytes for CRL
     */
    private byte[] encodeTBSCertList() throws  CRLException {
		try {
		    DerOutputStream tmp = new DerOutputStream();
		    DerOutputStream rCerts = new DerOutputStream();
		    DerOutputStream seq = new DerOutputStream();
		    
		    // version only on v2 entries must take into account mixed list
		    if (this.getVersionRaw() != 0) {
				// The version is written only for v2, e.g. getVersion() 2 gives INTEGER 1, while
				// v1 omits the field.
				tmp.putInteger(this.getVersionRaw());
		    }
		    // Field order follows TBSCertList: version, signature algorithm, issuer, thisUpdate,
		    // nextUpdate, revoked entries, extensions.
		    this.infoSignAlgId.encode(tmp);
			if (this.getVersionRaw() == 0 && this.getIssuer().toString() == null)
			    throw new CRLException("Null Issuer DN not allowed in v1 CRL");
			else this.getIssuer().encode(tmp);
		    
		    // thisUpdate and nextUpdate are always GeneralizedTime, whatever the year.
		    tmp.putGeneralizedTime(this.getThisUpdate());
		    
		    /* Write nextUpdate , if any */
		    if (this.getNextUpdate() != null) 
				tmp.putGeneralizedTime(this.getNextUpdate());
		    
		    Iterator i;
		    /* Add all revoked certs (if any) */
		    if (this.getRevokedCertificates() != null) {
				// Each entry must be an X509CRLEntryImpl or the cast fails. Each entry writes its
				// own encoding, so X509CrlEntryNmcImpl entries use GeneralizedTime.
				for (i = this.getRevokedCertificates().iterator();
					 i.hasNext();) 
					((X509CRLEntryImpl)i.next()).encode(rCerts);
				// The revoked entries are wrapped in one SEQUENCE, and only when the list is
				// present.
				tmp.write(DerValue.tag_Sequence, rCerts);
		    }
		    
		    /* Add extensions (Extensions [0] From TBS -- optional */
		    if (crlExtensions != null)
			    crlExtensions.encode(tmp, isCRLExtension);
		    
		    /* Output the complete ASN.1 sequence consisting
		       (version, algid, revoked_certs, crlextensions) to outstream
		       as an ASN.1 sequence */
		    seq.write(DerValue.tag_Sequence, tmp);
		    return seq.toByteArray();
		    
		} catch(IOException e) {
		    throw new CRLException("Encoding error: " + e.getMessage());
		}
    }
    
    /**
     * Writes the data to the stream under a context-specific constructed tag
     * with the given index.
     */
    public static void putExplicit(DerOutputStream out, int index, DerOutputStream data) throws IOException {
		out.writeImplicit(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) index), data);
    }
    
    /**
     * Returns the ASN.1 INTEGER value for version.
     *
     * @returns the version number, i.e. 1 for v1 (Integer value of zero (0)).
     */
    public int getVersionRaw() {
		// getVersion() returns 1 or 2, so this gives the raw INTEGER 0 or 1.
		return super.getVersion() - 1;
    }
    
    
    /**
     * Returns the ASN.1 name as an X500Name object directly.
     *
     * @returns the X500Name of the CRL issuer.
     */
    public X500Name getIssuer() {
		// The cast assumes the issuer DN is an X500Name, as passed to the constructors.
		return (X500Name) this.getIssuerDN();
    }
    
    
    /**
     * Sign the CRL in the Implementation with the given
     * keys using the given signature algorithm.
     * Set the output signature info and AID information.  May be
     * subclassed to override Encoding output.
     *
     *@param  key               Private key.
     *@param  algorithm         Signing algorithm ("ALGNAME", "ALGNAMEwithOID"
     *						    or "OID");
     *@param  provider          Provider name, or null or empty for the default.
     *@exception CRLException on parsing errors.
     *@exception NoSuchAlgorithmException on incorrect algorithm.
     *@exception InvalidKeyException on incorrect key 
     */
    public void sign(PrivateKey key, String algorithm, String provider)
		throws CRLException, NoSuchAlgorithmException, 
		InvalidKeyException, NoSuchProviderException, 
		SignatureException {
		try {
		    
		    Signature sigEngine = null;
	
		    // A null or empty provider name lets the lookup pick the first installed provider that
		    // supports the algorithm.
		    if ((provider == null) || (provider.length() == 0))
		    	sigEngine = Signature.getInstance(algorithm);
		    else 
		    	sigEngine = Signature.getInstance(algorithm, provider);
	
		    // Initialising first makes an unusable key fail before any encoding work.
		    sigEngine.initSign(key);
		    
		    // Encode the CRLInfo
		    this.signAlgId = AlgorithmId.get(sigEngine.getAlgorithm());
		    // The same identifier goes into the TBSCertList and the outer signatureAlgorithm, so
		    // the two always match.
		    this.infoSignAlgId = this.signAlgId; //set same algorithm in TBSCert
		    
		    DerOutputStream out = new DerOutputStream();
		    DerOutputStream tmp = new DerOutputStream();
	
		    // Must run before the update below, because it fills tbsCertList, the bytes that get
		    // signed, and writes them into tmp.
		    this.encodeInfo(tmp);
		    
		    // the AlgorithmIdentifier of the signature algorithm
		    // encode it in X.509 output stream
		    this.signAlgId.encode(tmp);
		    
		    // updating signEngine with the encoded TBSCertList
		    sigEngine.update(this.tbsCertList, 0, this.tbsCertList.length);
		    	    
		    // the signature, signed by the signEngin
		    byte[] signature = sigEngine.sign();
		    // put the signature bits into DerOutputStream
		    tmp.putBitString(signature);
		    // save encoded form of signed CRL in out stream
		    out.write(DerValue.tag_Sequence, tmp);
	
		    // Holds SEQUENCE { tbsCertList, signatureAlgorithm, signatureValue }, as returned by
		    // getEncodedInternal.
		    this.signedCRL = out.toByteArray();
		    
		}
		catch(IOException e) {
		    // Only the message text survives here. Algorithm, key, provider and signature
		    // exceptions pass through unchanged.
		    throw new CRLException("Error while encoding data: " + 
					       e.getMessage());
		}
	    }
    
	/**
	 * Verifies the signed encoding. The JDK's verify reads fields that only its own parsing and
	 * signing fill, so the signed bytes are parsed for it.
	 */
	public void verify(PublicKey key, String sigProvider) throws CRLException,
		NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException,
		SignatureException {
		new X509CRLImpl(getEncodedInternal()).verify(key, sigProvider);
	}

	public byte[] getEncodedInternal() throws CRLException {
		// Returns the stored array itself, not a copy.
		if (this.signedCRL == null)
		    throw new CRLException("Null CRL to encode");
		return this.signedCRL;
	}
}

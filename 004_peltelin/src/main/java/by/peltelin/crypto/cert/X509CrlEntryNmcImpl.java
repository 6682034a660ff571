package by.peltelin.crypto.cert;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CRLException;
import java.util.Arrays;
import java.util.Date;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.x509.CRLExtensions;
import sun.security.x509.SerialNumber;
import sun.security.x509.X509CRLEntryImpl;

/**
 * The X509CRLEntryImpl.
 * <p>
 */

class X509CrlEntryNmcImpl extends X509CRLEntryImpl
{
    /*
     * The NMC CRL entry (revoked certificate). 
     */
    private byte[]				revokedCert	     		= null;

    /**
     * Kept here for encode. It stays null with the two-argument constructor, so no extensions are
     * written.
     */
    private CRLExtensions		extensions				= null;
    private boolean				isCRLExtension			= true;
    
    public X509CrlEntryNmcImpl(BigInteger serialNumber,
				Date date) {
    	super(serialNumber, date);
    }

    /**
     * Constructs a revoked certificate from the passed components.
     * The revokedCert field is generated when this CRL entry is DER encoded.
     *
     * @param serialNumber the serial number of the revoked X.509 certificate.
     * @param date the date the certificate was revoked.
     * @param extensions the extensions for the entry.
     */
    public X509CrlEntryNmcImpl(BigInteger serialNumber,
				Date date, CRLExtensions extensions) {
    	super(serialNumber, date, extensions);
		this.extensions = extensions;
    }
    
    /**
     * Orders by serial number, then by encoding. The JDK's own comparison reads an encoding cache
     * this class never fills, so it is done here with this class's encoding.
     */
    public int compareTo(X509CRLEntryImpl that) {
		int compSerial = getSerialNumber().compareTo(that.getSerialNumber());
		if (compSerial != 0)
		    return compSerial;
		try {
		    return Arrays.compareUnsigned(getEncoded(), that.getEncoded());
		} catch (CRLException e) {
		    return -1;
		}
    }

    public byte[] getEncoded() throws CRLException {
		// Encodes once and caches the bytes. A clone is returned so callers cannot alter the
		// cached bytes.
		if (revokedCert == null)
		    encode(new DerOutputStream());
		return revokedCert.clone();
     
    }
    
    /**
     * Write the entry to the DER encoded CRLEntry information. Namely,
     * the serial number of the to be revoked certificate, the revocation
     * date and the extension for the entry.
     *
     * @param outStrm the outputstream to write the revocation entry to.
     */
    public void encode(DerOutputStream outStrm) throws CRLException {
		try {
		    if (revokedCert == null) {
				DerOutputStream tmp = new DerOutputStream();
				
				// sequence { serialNumber, revocationDate, extensions }
				(new SerialNumber(getSerialNumber())).encode(tmp);
				
				// The revocation date is always GeneralizedTime, whatever the year.
				tmp.putGeneralizedTime(getRevocationDate());
				if (extensions != null)
				    extensions.encode(tmp, isCRLExtension);
				
				DerOutputStream seq = new DerOutputStream();
				seq.write(DerValue.tag_Sequence, tmp);
				
				revokedCert = seq.toByteArray();
		    }
		    // The cached bytes are written on every call, so changes after the first encoding are
		    // not reflected.
		    outStrm.write(revokedCert);
		} catch (IOException e) { 
		    // Only the message text of the IOException is carried over.
		    throw new CRLException("Encoding error: " + e.toString());
		}
    }      
}

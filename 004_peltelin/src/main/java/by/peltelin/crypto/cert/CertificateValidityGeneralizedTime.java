package by.peltelin.crypto.cert;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.x509.CertificateValidity;

/** 
 * Implements the validity period of a X.509 Certificate that used 
 * GeneralizedTime to encode dates. 
 *
 */

public class CertificateValidityGeneralizedTime extends CertificateValidity
{
    /**
     * Creates an instance of the Validity object.
     *
     * @param notBefore the date before which the associated certificate
     * is not valid.
     * @param notAfter the date after which the associated certificate
     * is not valid.
     */
    public CertificateValidityGeneralizedTime(Date notBefore, Date notAfter) {
    	super(notBefore, notAfter);
    }

    /** 
     * Encode the CertificateValidity period in DER form to the stream.
     *
     * @param out the OutputStream to marshal the contents to.
     * @exception IOException on encoding errors.
     */
    public void encode(OutputStream out)
        throws IOException {
    	
    	// Both dates are always written as GeneralizedTime, whatever the year.
    	Date notBefore = get(NOT_BEFORE);
    	Date notAfter = get(NOT_AFTER);
		
    	// Both dates are required, and either one missing throws IOException.
    	if (notBefore == null || notAfter == null)
		    throw new IOException("CertAttrSet:CertificateValidity: null values to encode.\n");
		
		DerOutputStream pair = new DerOutputStream();
		
		// notBefore must precede notAfter, the order of the Validity SEQUENCE.
		pair.putGeneralizedTime(notBefore);
		pair.putGeneralizedTime(notAfter);
		
		DerOutputStream seq = new DerOutputStream();
		seq.write(DerValue.tag_Sequence, pair);
		
		out.write(seq.toByteArray());
    }
    
}

package by.peltelin.crypto.cert;

import by.peltelin.crypto.AvPKIExtensions;

import java.io.IOException;

import sun.security.x509.CRLNumberExtension;

/**
* This class defines the CrlNumber of a X.509 V3 compliant
* NMC CRL Number extension. 
* <p>
*
* @see Extension
* @see CertAttrSet
*/
public class CrlNumberExtensionNmc extends CRLNumberExtension
{
    /**
     *  Create a CrlNumberExtension with the crlNumber.
     *  
     *  @param crlNum the CRL Number. 
     */
    public CrlNumberExtensionNmc(int crlNum) throws IOException {
    	super(crlNum);
    	// Swaps the standard CRL Number OID for the NMC one, and the encoded number is unchanged.
    	extensionId = AvPKIExtensions.NmcCrlNumberId;
   }
    
}

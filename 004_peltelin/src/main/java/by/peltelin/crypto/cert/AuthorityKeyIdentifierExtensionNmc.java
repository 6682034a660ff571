package by.peltelin.crypto.cert;

import by.peltelin.crypto.AvPKIExtensions;

import java.io.IOException;

import sun.security.x509.AuthorityKeyIdentifierExtension;
import sun.security.x509.GeneralNames;
import sun.security.x509.KeyIdentifier;
import sun.security.x509.SerialNumber;

/**
* This class defines the AuthorityKeyIdentifier of a X.509 V3 compliant
* NMC Authority Key Identifier extension. 
* <p>
*
* @see Extension
* @see CertAttrSet
*/
public class AuthorityKeyIdentifierExtensionNmc 
				extends AuthorityKeyIdentifierExtension
{
    /**
     *  Create a AuthorityKeyIdentifierExtension 
     *
     *  @param kid the key id
     *  @param name the issuerName of the CA.
     *  @param sn the serial number of the CA.
     */
    public AuthorityKeyIdentifierExtensionNmc(KeyIdentifier kid,
						GeneralNames name,
						SerialNumber sn) throws IOException 
	{
		super(kid, name, sn);
    	// Replaces the identifier set by the superclass, so the same key identifier value goes out
    	// under the NMC OID.
    	extensionId = AvPKIExtensions.NmcAuthorityKeyId;
    }
 
}

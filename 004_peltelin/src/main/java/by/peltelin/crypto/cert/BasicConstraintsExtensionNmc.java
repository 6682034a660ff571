package by.peltelin.crypto.cert;

import java.io.IOException;
import java.io.OutputStream;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.x509.BasicConstraintsExtension;
import sun.security.x509.PKIXExtensions;

/**
 * This class defines the BasicConstraintsExtensionNmc of a X.509 V3 
 * compliant extension. 
 * <p>
 */
public class BasicConstraintsExtensionNmc extends BasicConstraintsExtension
{
    public BasicConstraintsExtensionNmc(Boolean critical, boolean ca, int len)
                    						throws IOException {
		super(critical, ca, len);
		// The JDK constructor has already encoded the value its own way; replace it by the NMC one.
		encodeThis();
	}

	/**
     * Write the extension to the DerOutputStream.
     *
     * @param out the derOutputStream to write the extension to.
     */
    public void encode(OutputStream out) throws IOException {
        DerOutputStream tmp = new DerOutputStream();

        // Only when nothing is encoded yet are the standard BasicConstraints OID set and the value
        // built here.
        if (this.extensionValue == null) {
        	this.extensionId = PKIXExtensions.BasicConstraints_Id;
        	this.encodeThis();
        }
        super.encode(tmp);
        out.write(tmp.toByteArray());
    }
    
    /**
     * Encodes this extension
     */
    private void encodeThis() throws IOException {
    	
    	DerOutputStream tmp = new DerOutputStream();
    	tmp.putBoolean(isCA());
    	// A negative path length means none and is left out, e.g. ca=true with len=-1 encodes only
    	// the BOOLEAN inside the SEQUENCE.
    	if(pathLength() >= 0)
    		tmp.putInteger(pathLength());
    	
    	DerOutputStream out = new DerOutputStream();
    	out.write(DerValue.tag_Sequence, tmp);
    
    	extensionValue = out.toByteArray();
    }
    
    private boolean isCA() throws IOException {
        return ((Boolean)get(IS_CA)).booleanValue();
    }
          
    private int pathLength() throws IOException {
        return ((Integer)get(PATH_LEN)).intValue();
    }
    
    
    /**
     * Returns the DER encoded form of this extension or null on error.
     */
    public byte[] getExtensionValue() {
    	// Built on first request and cached in extensionValue.
    	if(this.extensionValue == null) {
    		try {
    			encodeThis();
    		}
    		catch(IOException e) {
    			super.getExtensionValue();
    		}
    	}
    	return extensionValue;
    }          
}

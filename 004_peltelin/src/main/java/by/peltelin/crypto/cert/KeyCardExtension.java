package by.peltelin.crypto.cert;

import by.peltelin.crypto.AvPKIExtensions;

import java.io.IOException;
import java.io.OutputStream;

import sun.security.util.DerOutputStream;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.Extension;

/**
 * An class used to present the contents of a certificate's extension and
 * contents of certificate stored on key media such as KeyCard, smart-card
 * (e.g CryptoCard), EToken and so on. The extension consists of 
 * identifier of key media.
 *
 * @see CertAttrSet
 */
public class KeyCardExtension extends Extension
{
    /**
     * Attribute name. This attribute will be used for the
	 * extension name.
     */
    public static final String NAME = "KeyCard";
	
    // Private data members
	private ObjectIdentifier keyCardId;

	/**
	 * Encodes this extension
	 */		
    private void encodeThis() throws IOException {
		DerOutputStream dos = new DerOutputStream();
		// The value is a BMPString of the OID's dotted text, not a DER OID. At two bytes per
		// character, "1.2.3" gives 10 content bytes.
		dos.putBMPString(keyCardId.toString());
		extensionValue = dos.toByteArray();
	}

    
	/**
	 * Create a KeyCardExtension object with given oid.
	 * The criticality value of the extension is set to false
	 * 
	 * @param keyCardId - OID of key media.
	 * @exception IOException on errors.
	 */
	public KeyCardExtension(ObjectIdentifier keyCardId) throws IOException {
		// Uses the AvCmKeyCard OID and marks the extension non-critical.
		this(AvPKIExtensions.AvCmKeyCard, new Boolean(false), keyCardId);
	}

	/**
	 * Create a KeyCardExtension object with a boolean for its
     * criticality and given oid.
	 * 
	 * @param critical - boolean indicating whether the extension is critical.
	 * @param keyCardId - OID of key media.
	 * @exception IOException on errors.
	 */
	public KeyCardExtension(Boolean critical, ObjectIdentifier keyCardId) 
								throws IOException {
		this(AvPKIExtensions.AvCmKeyCard, critical, keyCardId);
	}
	
	/**
	 * Create the extension using the extensionId and the keyCardId.
	 * The criticality value of the extension is set to false
	 * 
	 * @param extensionId the oid of the extension
	 * @param keyCardId - OID of key media.
	 * @exception IOException on errors.
	 */
	public KeyCardExtension(ObjectIdentifier extensionId, 
								ObjectIdentifier keyCardId) throws IOException {   
   		this(extensionId, new Boolean(false), keyCardId);
	}

	/**
	 * Create an extension and set both the extensionValue to
     * the extension object supplied and the criticality to the
     * supplied criticality value
	 * 
	 * @param extensionId the oid of the extension
	 * @param critical the boolean indicating whether the extension is critical
	 * @param keyCardId - OID of key media.
	 * @exception IOException on errors.
	 */    
	public KeyCardExtension(ObjectIdentifier extensionId, 
								Boolean critical, ObjectIdentifier keyCardId) 
								throws IOException { 
		this.keyCardId = keyCardId;
		this.extensionId = extensionId;
		// critical must not be null, since unboxing null throws NullPointerException.
		this.critical = critical.booleanValue();
    	// Encoded here, so encode normally skips its own encoding branch.
    	this.encodeThis();
	}

	/**
	 * Write the extension to the DerOutputStream.
	 * 
	 * @param out the DerOutputStream to write the extension to.
	 * @exception IOException on errors.
	 */
    public void encode(OutputStream out) throws IOException {
		DerOutputStream tmp = new DerOutputStream();

    	if (this.extensionValue == null) {
    	// Only the next assignment depends on this test. The criticality reset and encoding below
    	// run whenever extensionValue is null.
    	if (this.extensionId == null)
    		this.extensionId = AvPKIExtensions.AvCmKeyCard;
			this.critical = false;
    		this.encodeThis();
		}

		super.encode(tmp);
	    out.write(tmp.toByteArray());
    }
}

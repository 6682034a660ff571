package by.peltelin.crypto.pkcs11.provider.bign;

import sun.security.util.ObjectIdentifier;
import sun.security.x509.X500Name;

/**
 * Bign key pair generation parameters with a named curve: the implicit parameters plus the curve OID.
 * 
 */
public class KeyPairGenParameterBignNamedImpl extends KeyPairGenParameterBignImplicitImpl {
    
    private ObjectIdentifier paramSetOid;
    
    /**
     * Parameters with the curve OID and the key owner's name.
     */
    public KeyPairGenParameterBignNamedImpl(ObjectIdentifier paramSetOid, X500Name keySubjectName) {
        super(keySubjectName);
        this.paramSetOid = paramSetOid;
    }

    public ObjectIdentifier getParamSetOid() {
        return paramSetOid;
    }
}

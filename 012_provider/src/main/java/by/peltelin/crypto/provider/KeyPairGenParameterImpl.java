/*
 * Holds key pair generation input named by a parameter-set object identifier and a subject name,
 * plus an optional label, optional entropy bytes and two boolean flags that start as false. The
 * one-argument constructor delegates with a null identifier, so getParamSetOid returns null until
 * setParamSetOid is called. Every field can be changed through a setter, so callers can create the
 * spec first and fill in the rest afterwards.
 */
package by.peltelin.crypto.provider;

import sun.security.util.ObjectIdentifier;
import sun.security.x509.X500Name;

public class KeyPairGenParameterImpl implements KeyPairGenParameterSpec, Entropy, Pkcs11KeyPairGenParameterSpec {

    private ObjectIdentifier paramSetOid;

    private X500Name keySubjectName;

    private char[] label;
    
    /**
     * Null until setEntropy is called. getEntropy returns the same array reference that was passed
     * to the setter.
     */
    private byte[] entropy;

    private boolean softToken;

    private boolean extractable;

    public KeyPairGenParameterImpl(X500Name keySubjectName) {
        this(null, keySubjectName);
    }

    public KeyPairGenParameterImpl(ObjectIdentifier paramSetOid, X500Name keySubjectName) {
        this.paramSetOid = paramSetOid;
        this.keySubjectName = keySubjectName;
    }

    public ObjectIdentifier getParamSetOid() {
        return paramSetOid;
    }

    public X500Name getKeySubjectName() {
        return keySubjectName;
    }

    public void setParamSetOid(ObjectIdentifier paramSetOid) {
        this.paramSetOid = paramSetOid;
    }

    public void setKeySubjectName(X500Name keySubjectName) {
        this.keySubjectName = keySubjectName;
    }

    public void setLabel(char[] label) {
        this.label = label;
    }

    public char[] getLabel() {
        return label;
    }
    
    @Override
    public byte[] getEntropy() {
        return entropy;
    }

    @Override
    public void setEntropy(byte[] entropy) {
        this.entropy = entropy;
    }

    public boolean isSoftToken() {
        return softToken;
    }

    public void setSoftToken(boolean softToken) {
        this.softToken = softToken;
    }

    public boolean isExtractable() {
        return extractable;
    }

    public void setExtractable(boolean extractable) {
        this.extractable = extractable;
    }
}

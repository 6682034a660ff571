/*
 * Holds Bign key-pair generation parameters as plain mutable fields: the key owner's X500 name, a
 * label, entropy bytes and the soft-token and extractable flags, each with a getter and setter.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import sun.security.x509.X500Name;

public class KeyPairGenParameterBignSpecifiedECV1Impl implements KeyPairGenParameterBignSpec {
    
    private X500Name keySubjectName;
    private char[] label;
    private byte[] entropy;
    private boolean softToken;
    private boolean extractable;

    /**
     * Only the subject name is set here; label and entropy stay null and both flags false until
     * their setters are called.
     */
    public KeyPairGenParameterBignSpecifiedECV1Impl(X500Name keySubjectName) {

        this.keySubjectName = keySubjectName;
    }
    
    @Override
    public X500Name getKeySubjectName() {
        return keySubjectName;
    }

    @Override
    public void setKeySubjectName(X500Name keySubjectName) {
        this.keySubjectName = keySubjectName;
    }

    /**
     * Arrays are stored and returned by reference, so later changes made by the caller show
     * through.
     */
    @Override
    public void setLabel(char[] label) {
        this.label = label;
    }

    @Override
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

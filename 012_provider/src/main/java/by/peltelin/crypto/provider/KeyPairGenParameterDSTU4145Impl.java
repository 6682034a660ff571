/*
 * Holds key pair generation input whose domain parameters arrive as one DER-encoded byte array,
 * together with a subject name, an optional label and two boolean flags that start as false. Every
 * field has a setter, so a spec can be built with the constructor and then adjusted before it is
 * used.
 */
package by.peltelin.crypto.provider;

import sun.security.x509.X500Name;

public class KeyPairGenParameterDSTU4145Impl implements KeyPairGenParameterSpec, Pkcs11KeyPairGenParameterSpec {

    private byte[] paramsDer;

    private X500Name keySubjectName;
    
    /**
     * Stays null unless setLabel is called, since neither the constructor nor any other method
     * assigns it.
     */
    private char[] label;
    
    private boolean softToken;

    private boolean extractable;

    public KeyPairGenParameterDSTU4145Impl(byte[] paramsDer, X500Name keySubjectName) {
        this.paramsDer = paramsDer;
        this.keySubjectName = keySubjectName;
    }

    public byte[] getParamsDer() {
        return paramsDer;
    }

    public X500Name getKeySubjectName() {
        return keySubjectName;
    }

    public void setParamsDer(byte[] paramsDer) {
        this.paramsDer = paramsDer;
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

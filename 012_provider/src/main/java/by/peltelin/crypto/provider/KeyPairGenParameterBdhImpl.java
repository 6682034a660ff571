/*
 * Holds the inputs for generating a key pair: two int parameters, two byte-array parameters and a
 * subject name, all fixed by the constructor. After construction, only the soft-token and
 * extractable flags can change, and both start as false.
 */
package by.peltelin.crypto.provider;

import sun.security.x509.X500Name;

public class KeyPairGenParameterBdhImpl implements KeyPairGenParameterSpec {

    private int l;

    private int r;

    private byte[] p;

    private byte[] g;

    private X500Name keySubjectName;
    
    private boolean softToken;

    private boolean extractable;

    /**
     * No argument is checked, so a null array or a null subject name is stored and later returned
     * as null by its getter.
     */
    public KeyPairGenParameterBdhImpl(int l, int r, byte[] p, byte[] g, X500Name keySubjectName) {
        this.l = l;
        this.r = r;
        this.p = p;
        this.g = g;
        this.keySubjectName = keySubjectName;
    }

    public int getParamL() {
        return l;
    }

    public int getParamR() {
        return r;
    }

    public byte[] getParamP() {
        return p;
    }

    public byte[] getParamG() {
        return g;
    }

    public X500Name getKeySubjectName() {
        return keySubjectName;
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

package by.peltelin.crypto.pkcs11.provider.bign;

import sun.security.util.ObjectIdentifier;
import sun.security.x509.X500Name;

/**
 * Bign key pair generation parameters with a named curve.
 * 
 */
public class KeyPairGenParameterBignNamedImpl implements KeyPairGenParameterBignSpec {
    
    /**
     * This is a plain holder. The arrays are stored by reference, so later changes the caller
     * makes to label or entropy are seen here.
     */
    private ObjectIdentifier paramSetOid;
    private X500Name keySubjectName;
    private char[] label;
    private byte[] entropy;
    /**
     * softToken and extractable default to false until set.
     */
    private boolean softToken;
    private boolean extractable;
    
    /**
     * Parameters with the curve OID and the key owner's name.
     */
    public KeyPairGenParameterBignNamedImpl(ObjectIdentifier paramSetOid, X500Name keySubjectName) {
        this.paramSetOid = paramSetOid;
        this.keySubjectName = keySubjectName;
    }

    public ObjectIdentifier getParamSetOid() {
        return paramSetOid;
    }
    
    @Override
    public X500Name getKeySubjectName() {
        return keySubjectName;
    }

    @Override
    public void setKeySubjectName(X500Name keySubjectName) {
        this.keySubjectName = keySubjectName;
    }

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

    /**
     * Использовать программный контейнер
     *
     * @return признак использования программного контейнера
     */
    public boolean isSoftToken() {
        return softToken;
    }

    /**
     * Установка признака использования программного контейнера
     * @param softToken использовать программный контейнер
     */
    public void setSoftToken(boolean softToken) {
        this.softToken = softToken;
    }
    
    /**
     * Признак экстрактируемости ключа из контейнера
     * @return Признак экстрактируемости ключа из контейнера.
     */
    public boolean isExtractable() {
        return extractable;
    }

    /**
     * Установка признака экстрактируемости ключа из контейнера.
     * 
     * @param extractable 
     * Признак экстрактируемости ключа из контейнера.
     */
    public void setExtractable(boolean extractable) {
        this.extractable = extractable;
    }
}

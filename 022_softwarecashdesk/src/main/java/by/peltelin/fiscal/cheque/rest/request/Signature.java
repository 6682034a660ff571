/*
 * Mutable holder for a request signature: the setters store the given enum and byte arrays by
 * reference, and the getters return the same objects.
 */
package by.peltelin.fiscal.cheque.rest.request;

/**
 * Подпись в запросе к серверу фискализации: тип, значение и сертификат подписавшего (DER).
 */
public class Signature {
    private SignatureType type;
    /**
     * The array is kept as passed, so a caller's later writes to it show here.
     */
    private byte[] value;
    private byte[] certificate;

    public SignatureType getType() {
        return type;
    }

    public void setType(SignatureType type) {
        this.type = type;
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    public byte[] getCertificate() {
        return certificate;
    }

    public void setCertificate(byte[] certificate) {
        this.certificate = certificate;
    }
}

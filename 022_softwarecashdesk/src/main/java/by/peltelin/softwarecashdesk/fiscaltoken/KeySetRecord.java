package by.peltelin.softwarecashdesk.fiscaltoken;

import java.util.Date;

/**
 * Запись о ключевой паре, используемой сервером
 */
public final class KeySetRecord {

    /**
     * Every field is set once in the constructor, without validation, so any of them may be null.
     */
    private final String keyId;
    private final String publicKey;
    private final String certificateSerialNumber;
    private final Date notBefore;
    private final Date notAfter;

    public KeySetRecord(String keyId, String publicKey, String certificateSerialNumber, Date notBefore, Date notAfter) {
        this.keyId = keyId;
        this.publicKey = publicKey;
        this.certificateSerialNumber = certificateSerialNumber;
        // The Date objects are stored and returned as given. A caller that changes one of them
        // also changes this record.
        this.notBefore = notBefore;
        this.notAfter = notAfter;
    }

    /**
     * @return Идентификатор текущего ключа
     */
    public String getKeyId() {
        return keyId;
    }

    /**
     * @return Публичный ключ
     */
    public String getPublicKey() {
        return publicKey;
    }

    /**
     * @return Серийный номер сертификата
     */
    public String getCertificateSerialNumber() {
        return certificateSerialNumber;
    }

    /**
     * @return Дата и время начала действия ключа
     */
    public Date getNotBefore() {
        return notBefore;
    }

    /**
     * @return Дата и время окончания действия ключа
     */
    public Date getNotAfter() {
        return notAfter;
    }
}

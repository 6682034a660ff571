/*
 * Holds one user document as a mutable bean with setters, getters and no checks; FiscalUserDoc
 * extends it with a number.
 */
package by.peltelin.fiscal.cheque.rest.request;

import java.util.Date;

/**
 * Документ, сформированный пользователем и записанный в очередь токена.
 */
public class UserDoc {
    private String tokenSerial;
    private String id;
    /**
     * A primitive, so an unset counter reads as 0.
     */
    private long counter;
    /**
     * The Date is mutable and is also kept by reference.
     */
    private Date date;
    /**
     * content and sign are stored and returned as the same array objects with no copy, so changes
     * the caller makes after setContent or setSign show in this object.
     */
    private byte[] content;
    private byte[] sign;

    public String getTokenSerial() {
        return tokenSerial;
    }

    public void setTokenSerial(String tokenSerial) {
        this.tokenSerial = tokenSerial;
    }

    /**
     * @return идентификатор документа на токене (hex)
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return значение сквозного счётчика документов
     */
    public long getCounter() {
        return counter;
    }

    public void setCounter(long counter) {
        this.counter = counter;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    /**
     * @return подпись документа токеном
     */
    public byte[] getSign() {
        return sign;
    }

    public void setSign(byte[] sign) {
        this.sign = sign;
    }
}

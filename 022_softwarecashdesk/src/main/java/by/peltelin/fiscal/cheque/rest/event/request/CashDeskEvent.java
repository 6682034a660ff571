/*
 * Carries a cash desk event as a mutable bean: an empty instance is filled through setters and
 * read back through getters, with no checks, so any field may stay null or zero until it is set.
 */
package by.peltelin.fiscal.cheque.rest.event.request;

import by.peltelin.fiscal.cheque.rest.request.Signature;

import java.util.Date;

/**
 * Событие кассы, отправляемое на сервер фискализации.
 */
public class CashDeskEvent {
    private String tokenSerial;
    /**
     * A primitive long, so an unset register id reads as 0 rather than null.
     */
    private long cashRegisterId;
    private int code;
    private Date date;
    private String parameter;
    private String attachment;
    /**
     * Stays null until setSignature is called, so the event can be filled first and signed
     * afterwards.
     */
    private Signature signature;

    public String getTokenSerial() {
        return tokenSerial;
    }

    public void setTokenSerial(String tokenSerial) {
        this.tokenSerial = tokenSerial;
    }

    public long getCashRegisterId() {
        return cashRegisterId;
    }

    public void setCashRegisterId(long cashRegisterId) {
        this.cashRegisterId = cashRegisterId;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public Signature getSignature() {
        return signature;
    }

    public void setSignature(Signature signature) {
        this.signature = signature;
    }
}

/*
 * Describes a cash desk event as an immutable value: every field is final and set once by the
 * constructor, and SignedEvent extends it with a signature.
 */
package by.peltelin.softwarecashdesk.event;

import java.util.Date;

/**
 * Событие кассы для передачи на сервер фискализации.
 */
public class DeviceEvent {
    private final String tokenSerial;
    private final long cashRegisterId;
    /**
     * The Date is kept by reference, so the final field does not stop changes to the Date object
     * itself.
     */
    private final Date date;
    private final int code;
    private final String parameter;
    private final String attachment;

    /**
     * No argument is checked, so a null serial, date, parameter or attachment is accepted as is.
     */
    public DeviceEvent(String tokenSerial, long cashRegisterId, Date date, int code, String parameter, String attachment) {
        this.tokenSerial = tokenSerial;
        this.cashRegisterId = cashRegisterId;
        this.date = date;
        this.code = code;
        this.parameter = parameter;
        this.attachment = attachment;
    }

    /**
     * @return серийный номер токена
     */
    public String getTokenSerial() {
        return tokenSerial;
    }

    /**
     * @return регистрационный номер кассы
     */
    public long getCashRegisterId() {
        return cashRegisterId;
    }

    /**
     * @return дата и время события
     */
    public Date getDate() {
        return date;
    }

    /**
     * @return код события
     */
    public int getCode() {
        return code;
    }

    public String getParameter() {
        return parameter;
    }

    public String getAttachment() {
        return attachment;
    }
}

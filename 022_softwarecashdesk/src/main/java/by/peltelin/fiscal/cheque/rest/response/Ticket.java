/*
 * Receives a fiscal server receipt from JSON; ignoreUnknown lets the server send extra fields
 * without breaking deserialization of this class.
 */
package by.peltelin.fiscal.cheque.rest.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Квитанция сервера фискализации. Код 36864 (0x9000) означает, что запрос принят; request и sign
 * несут подписанное сервером подтверждение для токена.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Ticket {
    /**
     * A reply without statusCode leaves it at 0, which differs from the accepted code.
     */
    private int statusCode;
    private String message;
    /**
     * request and sign are kept as raw bytes and are not parsed here.
     */
    private byte[] request;
    private byte[] sign;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public byte[] getRequest() {
        return request;
    }

    public void setRequest(byte[] request) {
        this.request = request;
    }

    public byte[] getSign() {
        return sign;
    }

    public void setSign(byte[] sign) {
        this.sign = sign;
    }
}

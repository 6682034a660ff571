package by.peltelin.softwarecashdesk.fiscalserver.http;

import java.util.Map;

/**
 * Ответ сервера фискализации: код, сообщение, тело и заголовки.
 */
public class HttpResponse {
    private final int code;
    private final String message;
    private final byte[] body;
    private final Map<String, String> headers;

    public HttpResponse(int code, String message, byte[] body, Map<String, String> headers) {
        this.code = code;
        this.message = message;
        this.body = body;
        this.headers = headers;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public byte[] getBody() {
        return body;
    }

    /**
     * @return заголовки ответа; имена сравниваются без учёта регистра
     */
    public Map<String, String> getHeaders() {
        return headers;
    }
}

/*
 * Pairs a content type with raw bytes for a POST. The array is kept by reference, so later changes
 * to it show in the body.
 */
package by.peltelin.softwarecashdesk.fiscalserver.http;

/**
 * Тело HTTP запроса: тип содержимого и данные.
 */
public class HttpRequestBody {
    private final String contentType;
    private final byte[] content;

    public HttpRequestBody(String contentType, byte[] content) {
        this.contentType = contentType;
        this.content = content;
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getContent() {
        return content;
    }
}

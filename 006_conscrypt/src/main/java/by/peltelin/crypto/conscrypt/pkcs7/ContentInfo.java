package by.peltelin.crypto.conscrypt.pkcs7;

/**
 * The content of a PKCS7 message: its content type and the content bytes.
 */
public class ContentInfo {

    private PKCS7ContentType contentType;
    private byte[] content;

    public ContentInfo() {
    }

    public PKCS7ContentType getContentType() {
        return contentType;
    }

    public void setContentType(PKCS7ContentType contentType) {
        this.contentType = contentType;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}

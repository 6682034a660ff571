/*
 * Sends a time-stamp query to a time-stamping server over HTTP and returns the raw reply bytes
 * without parsing them. generate encodes the query, setupConnection sets the POST headers and
 * connects, and writeQuery sends the body. Then the reply content type is checked and readResponse
 * collects the body. The connection is disconnected after that check and read, whether they
 * succeed or throw.
 */
package by.peltelin.crypto.timestamp.client;

import by.peltelin.crypto.timestamp.Query;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ReplyGenerator {

    private static final String CONTENT_TYPE_TIMESTAMP_REPLY = "application/timestamp-reply";
    private static final String CONTENT_TYPE_TIMESTAMP_QUERY = "application/timestamp-query";

    public static byte[] generate(Query query, URL tsaUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) tsaUrl.openConnection();

        // The encoded query is built before setup because its length goes into the Content-Length
        // header.
        byte[] request = query.getEncoded();
        setupConnection(request.length, connection);
        writeQuery(request, connection);

        byte[] replyBuffer;
        try {
            // getContentType waits for the server's response headers; a missing type gives null,
            // which fails this comparison just like any other type.
            if (!CONTENT_TYPE_TIMESTAMP_REPLY.equalsIgnoreCase(connection.getContentType())) {
                throw new IOException("wrong response content type");
            }
            replyBuffer = readResponse(connection);
        } finally {
            connection.disconnect();
        }

        return replyBuffer;
    }

    private static byte[] readResponse(HttpURLConnection connection) throws IOException {
        ByteArrayOutputStream replyBuffer = new ByteArrayOutputStream();
        InputStream input;
        input = connection.getInputStream();
        // getContentLength is -1 when the server sends no length, and a declared length of 0 is
        // rejected at once.
        int toRead = connection.getContentLength();
        if (toRead == 0) {
            throw new IOException("No data received");
        }
        // With no declared length the limit becomes Integer.MAX_VALUE, so in practice the loop
        // reads until end of stream.
        if (toRead < 0) toRead = Integer.MAX_VALUE;
        byte[] chunk = new byte[8192];
        int read = 0;
        int c;
        // Each read asks for no more than the chunk size and the bytes still expected: for a
        // declared length of 10000 the first read asks for 8192 and the next for 1808, and the
        // loop stops at 10000 even if the stream has more.
        while (read < toRead && (c = input.read(chunk, 0, Math.min(chunk.length, toRead - read))) != -1) {
            replyBuffer.write(chunk, 0, c);
            read += c;
        }
        // Catches a stream that ends before any byte arrives, which the length check cannot see
        // when the length was unknown.
        if (read == 0) {
            throw new IOException("No data received");
        }
        return replyBuffer.toByteArray();
    }

    private static void writeQuery(byte[] request, HttpURLConnection connection) throws IOException {
        OutputStream out = connection.getOutputStream();
        out.write(request, 0, request.length);
        out.flush();
    }

    private static void setupConnection(int length, HttpURLConnection connection) throws IOException {
        // setDoOutput must be true before writeQuery may call getOutputStream, and all these
        // settings must come before connect.
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Content-Type", CONTENT_TYPE_TIMESTAMP_QUERY);
        connection.setRequestProperty("Content-Length", length + "");
        connection.setRequestProperty("Accept", CONTENT_TYPE_TIMESTAMP_REPLY);
        connection.setRequestProperty("User-Agent", "AvTSC");
        connection.setRequestMethod("POST");
        // The 5000 millisecond limit applies to opening the connection only.
        connection.setConnectTimeout(5000);
        connection.connect();
    }

}

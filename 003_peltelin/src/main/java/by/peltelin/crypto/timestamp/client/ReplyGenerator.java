/*
 * Sends an encoded timestamp query to a timestamp server over HTTP POST and wraps the returned
 * bytes in a Reply. generate drives a fixed sequence: setupConnection sets the headers and
 * connects, writeQuery sends the body, the response content type is checked, and readResponse
 * collects the body. The connection is disconnected in every case, including when an exception is
 * thrown.
 */
package by.peltelin.crypto.timestamp.client;

import by.peltelin.crypto.timestamp.Query;
import by.peltelin.crypto.timestamp.Reply;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Timestamp reply generator class which communicates with the timestamp server.
 */
public class ReplyGenerator {

    /**
     * Compared case-insensitively against the response Content-Type. Any other value, including a
     * missing header, makes generate throw before the body is read.
     */
    private static final String CONTENT_TYPE_TIMESTAMP_REPLY = "application/timestamp-reply";
    private static final String CONTENT_TYPE_TIMESTAMP_QUERY = "application/timestamp-query";

    /**
     * Generates the signed Timestamp Reply by sending the Timestamp Query to the Timestamp Authority server.
     *
     * @param query query to be sent
     * @param tsaUrl URL of the Timestamp Authority server
     * @return the received reply
     * @throws IOException if IO error occurs
     */
    public static Reply generate(Query query, URL tsaUrl) throws IOException {

        HttpURLConnection connection;

        connection = (HttpURLConnection) tsaUrl.openConnection();

        try {
            byte[] request = query.getEncoded();
            setupConnection(request.length, connection);
            writeQuery(request, connection);

            if (!CONTENT_TYPE_TIMESTAMP_REPLY.equalsIgnoreCase(connection.getContentType())) {
                throw new IOException("wrong response content type");
            }

            byte[] replyBuffer = readResponse(connection);

            return new Reply(replyBuffer);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads the body in chunks of up to 4096 bytes, bounded by the declared Content-Length when
     * there is one. A length of -1 means the length is unknown, so the bound becomes
     * Integer.MAX_VALUE and reading stops at end of stream. For a length of 10000 the reads
     * request 4096, 4096 and then 1808 bytes. A declared length of 0 or an empty stream both
     * throw.
     */
    private static byte[] readResponse(HttpURLConnection connection) throws IOException {
        ByteArrayOutputStream replyBuffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        InputStream input = connection.getInputStream();
        try {
            int count;
            int length;
            int total = 0;
            length = connection.getContentLength();
            if (length == 0) {
                throw new IOException("No data received");
            }
            if (length == -1) {
                length = Integer.MAX_VALUE;
            }
            while (total < length) {
                count = input.read(chunk, 0, Math.min(chunk.length, length - total));
                if (count == -1) {
                    break;
                }
                replyBuffer.write(chunk, 0, count);
                total += count;
            }
            if (total == 0) {
                throw new IOException("No data received");
            }
            return replyBuffer.toByteArray();
        } finally {
            input.close();
        }
    }

    private static void writeQuery(byte[] request, HttpURLConnection connection) throws IOException {
        OutputStream output = connection.getOutputStream();
        try {
            output.write(request, 0, request.length);
            output.flush();
        } finally {
            if (output != null) {
                output.close();
            }
        }
    }

    /**
     * Must run before writeQuery: doOutput enables a request body, caches are bypassed, and the
     * Content-Length header carries the encoded query size. Only the connect timeout is set, at
     * 5000 milliseconds.
     */
    private static void setupConnection(int length, HttpURLConnection connection) throws IOException {

        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Content-Type", CONTENT_TYPE_TIMESTAMP_QUERY);
        connection.setRequestProperty("Content-Length", String.valueOf(length));
        connection.setRequestProperty("Accept", CONTENT_TYPE_TIMESTAMP_REPLY);
        connection.setRequestProperty("User-Agent", "AvTSC");
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(5000);

        connection.connect();
    }
}

/*
 * Sends one GET or POST per call and returns the status code, status message, body and first value
 * of each header as a Response. A caller builds a Post or Get, adds headers and passes it to post
 * or get. Both open a fresh connection, read it with readResponse and then disconnect. Error
 * statuses and redirects come back as ordinary responses, so callers must check the code; only
 * transport failures throw IOException.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.http.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * HTTP(S) клиент сервера фискализации поверх HttpURLConnection. Соединения HTTPS используют
 * переданную фабрику сокетов, то есть её проверку сертификата сервера.
 */
public class InternalHttpClient {
    /**
     * Timeouts in milliseconds: 30 s to connect and 60 s for each wait on a read.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 30000;
    private static final int READ_TIMEOUT_MILLIS = 60000;

    private final SSLSocketFactory sslSocketFactory;

    public InternalHttpClient(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    public Response post(Post request) throws IOException {
        HttpURLConnection connection = open(request, "POST");
        try {
            connection.setDoOutput(true);
            // Fixed-length streaming declares a Content-Length of body.length and sends the body
            // without chunking; writing more or fewer bytes than declared fails with IOException.
            connection.setFixedLengthStreamingMode(request.body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.body);
            }
            // The response is read before the finally block disconnects, because the streams
            // cannot be used after disconnect.
            return readResponse(connection);
        } finally {
            connection.disconnect();
        }
    }

    public Response get(Get request) throws IOException {
        HttpURLConnection connection = open(request, "GET");
        try {
            return readResponse(connection);
        } finally {
            connection.disconnect();
        }
    }

    private HttpURLConnection open(Request request, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        // Only HTTPS connections get the socket factory; a plain http URL is sent without TLS.
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
        }
        connection.setRequestMethod(method);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        connection.setReadTimeout(READ_TIMEOUT_MILLIS);
        // Redirects are not followed: a 3xx comes back as a Response whose headers hold its
        // Location.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        // Headers are sent in insertion order; addRequestProperty keeps earlier values, so a name
        // added twice is sent with both values.
        for (int i = 0; i < request.headerNames.size(); i++) {
            connection.addRequestProperty(request.headerNames.get(i), request.headerValues.get(i));
        }
        return connection;
    }

    private Response readResponse(HttpURLConnection connection) throws IOException {
        // getResponseCode sends the request if needed and blocks until the status line arrives; it
        // throws IOException on network failure or timeout.
        int code = connection.getResponseCode();
        String message = connection.getResponseMessage();
        // Header names are compared case-insensitively, so "Location" also finds "location".
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
            // The null key is the status line itself and is skipped here; for a repeated header
            // only the first value is kept.
            if (entry.getKey() != null && !entry.getValue().isEmpty()) {
                headers.put(entry.getKey(), entry.getValue().get(0));
            }
        }
        // Codes 400 and up are read from the error stream, which can be null when the server sent
        // no body; the body then stays empty rather than null.
        InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        byte[] body = new byte[0];
        if (in != null) {
            try (InputStream is = in) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                is.transferTo(buffer);
                body = buffer.toByteArray();
            }
        }
        return new Response(code, message, body, headers);
    }

    /**
     * Адрес и заголовки запроса.
     */
    abstract static class Request {
        /**
         * headerNames and headerValues are parallel lists: addHeader appends to both, so index i
         * of one belongs to index i of the other.
         */
        private final String url;
        private final List<String> headerNames = new ArrayList<>();
        private final List<String> headerValues = new ArrayList<>();

        Request(String url) {
            this.url = url;
        }

        public void addHeader(String name, String value) {
            headerNames.add(name);
            headerValues.add(value);
        }
    }

    public static class Post extends Request {
        private final byte[] body;

        public Post(String url, byte[] body) {
            super(url);
            this.body = body;
        }
    }

    public static class Get extends Request {
        public Get(String url) {
            super(url);
        }
    }

    /**
     * When built by readResponse the body is never null, and header lookups ignore case.
     */
    public static class Response {
        public final int code;
        public final String message;
        public final byte[] body;
        private final Map<String, String> headers;

        Response(int code, String message, byte[] body, Map<String, String> headers) {
            this.code = code;
            this.message = message;
            this.body = body;
            this.headers = headers;
        }

        public Map<String, String> getHeaders() {
            return headers;
        }
    }
}

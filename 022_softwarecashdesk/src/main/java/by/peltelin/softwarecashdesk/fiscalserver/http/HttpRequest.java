/*
 * An immutable request built only through Builder. The builder collects the method, URL, optional
 * body and headers, and build() checks that a URL is set. The constructor then copies these values
 * and snapshots the headers into an HttpHeaders.
 */
package by.peltelin.softwarecashdesk.fiscalserver.http;

import java.util.ArrayList;
import java.util.List;

/**
 * HTTP запрос к серверу фискализации. Адрес задаётся относительно пользовательского адреса сервера.
 */
public class HttpRequest {
    private final String method;
    private final String url;
    private final HttpRequestBody body;
    private final HttpHeaders headers;

    /**
     * Method, url and body are taken by reference; the header lists are copied inside HttpHeaders.
     */
    private HttpRequest(Builder builder) {
        this.method = builder.method;
        this.url = builder.url;
        this.body = builder.body;
        this.headers = new HttpHeaders(builder.headerNames, builder.headerValues);
    }

    /**
     * @return "GET" или "POST"
     */
    public String method() {
        return method;
    }

    public String url() {
        return url;
    }

    /**
     * @return тело запроса, null для GET
     */
    public HttpRequestBody body() {
        return body;
    }

    public HttpHeaders headers() {
        return headers;
    }

    /**
     * Построитель запроса; без вызова post() запрос выполняется методом GET.
     */
    public static class Builder {
        /**
         * GET is the default, so a request built without get() or post() has a null body.
         */
        private String method = "GET";
        private String url;
        private HttpRequestBody body;
        private final List<String> headerNames = new ArrayList<>();
        private final List<String> headerValues = new ArrayList<>();

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * Clears any body set by an earlier post(), because the last of get() and post() wins.
         */
        public Builder get() {
            this.method = "GET";
            this.body = null;
            return this;
        }

        /**
         * The body is not checked, so post(null) gives a POST with no body.
         */
        public Builder post(HttpRequestBody body) {
            this.method = "POST";
            this.body = body;
            return this;
        }

        /**
         * Duplicates are kept in call order. For example, adding "A: 1" and then "A: 2" gives a
         * size of 2.
         */
        public Builder addHeader(String name, String value) {
            headerNames.add(name);
            headerValues.add(value);
            return this;
        }

        /**
         * Only the URL is required; a builder can be reused, and each build() takes its current
         * state.
         */
        public HttpRequest build() {
            if (url == null) {
                throw new IllegalStateException("url == null");
            }
            return new HttpRequest(this);
        }
    }
}

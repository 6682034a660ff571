/*
 * Fetches the CRL download settings and single CRLs over GET through the shared InternalHttpClient
 * and returns the raw body. The two calls differ only in the Accept header.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.http.impl;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Загрузка настроек и списков отозванных сертификатов с сервера фискализации.
 */
public class InternalHttpRevocationRepository {
    private final InternalHttpClient httpClient;

    public InternalHttpRevocationRepository(InternalHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * @param url адрес настроек загрузки СОС
     * @return настройки в JSON
     */
    public byte[] getCrlConfig(String url) throws IOException {
        InternalHttpClient.Get request = new InternalHttpClient.Get(url);
        request.addHeader("Accept", "application/json;charset=UTF-8");
        return download(request);
    }

    /**
     * @param url адрес СОС
     * @return СОС в DER
     */
    public byte[] getCrl(String url) throws IOException {
        return download(new InternalHttpClient.Get(url));
    }

    private byte[] download(InternalHttpClient.Get request) throws IOException {
        InternalHttpClient.Response response = httpClient.get(request);
        // Only 200 counts as success: redirects, 204 and error codes all throw, for example
        // "Unexpected response [404] Not Found".
        if (response.code != HttpURLConnection.HTTP_OK) {
            throw new IOException("Unexpected response [" + response.code + "]"
                    + (response.message != null ? " " + response.message : ""));
        }
        // An empty body also throws, so callers never get a zero-length array.
        if (response.body == null || response.body.length == 0) {
            throw new IOException("Empty response");
        }
        return response.body;
    }
}

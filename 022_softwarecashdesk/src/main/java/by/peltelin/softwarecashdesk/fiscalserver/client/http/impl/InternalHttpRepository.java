/*
 * Maps each HttpRepository operation onto InternalHttpClient. The fixed operations each take one
 * endpoint from the FiscalServerConfigInterface and send JSON. The execute method builds its
 * address from the configured custom URL. Every call converts the client's Response, including
 * code, message, body and headers, into the shared HttpResponse type, so callers never see
 * InternalHttpClient types. Any IOException from the client is passed through unchanged.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.http.impl;

import by.peltelin.softwarecashdesk.config.FiscalServerConfigInterface;
import by.peltelin.softwarecashdesk.fiscalserver.client.http.HttpRepository;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpHeaders;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpRequest;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpResponse;

import java.io.IOException;

/**
 * Репозиторий запросов к серверу фискализации.
 * <p>
 * Параметры адресов сервера фискализации используются согласно конфигурации {@link FiscalServerConfigInterface}.
 */
public class InternalHttpRepository implements HttpRepository {
    private final InternalHttpClient httpClient;
    private final FiscalServerConfigInterface config;

    public InternalHttpRepository(InternalHttpClient httpClient, FiscalServerConfigInterface config) {
        this.httpClient = httpClient;
        this.config = config;
    }

    @Override
    public HttpResponse submitDocument(byte[] content) throws IOException {
        // Documents, events and time sync all follow the same pattern: POST the already-marshalled
        // bytes to their configured URL, declaring UTF-8 JSON both as the content type and as the
        // accepted response.
        InternalHttpClient.Post request = new InternalHttpClient.Post(config.getCashDocUrl(), content);
        request.addHeader("Content-Type", "application/json;charset=UTF-8");
        request.addHeader("Accept", "application/json;charset=UTF-8");
        InternalHttpClient.Response response = httpClient.post(request);
        // Nothing here interprets the status code, so non-success responses are returned as data
        // and the caller decides what counts as failure.
        return new HttpResponse(response.code, response.message, response.body, response.getHeaders());
    }

    @Override
    public HttpResponse submitUserDocument(boolean fiscal, byte[] content) throws IOException {
        // The flag picks the endpoint: true sends to the fiscal documents URL, false to the custom
        // documents URL, with the same body and headers either way.
        String url = fiscal ? config.getFiscalDocumentsUrl() : config.getCustomDocumentsUrl();
        InternalHttpClient.Post request = new InternalHttpClient.Post(url, content);
        request.addHeader("Content-Type", "application/json;charset=UTF-8");
        request.addHeader("Accept", "application/json;charset=UTF-8");
        InternalHttpClient.Response response = httpClient.post(request);
        return  new HttpResponse(response.code, response.message, response.body, response.getHeaders());
    }

    @Override
    public HttpResponse getTicket(final String location) throws IOException {
        // The location is used as the full request URL, without the configured base. It normally
        // comes from a Location header of an earlier response.
        InternalHttpClient.Get request = new InternalHttpClient.Get(location);
        request.addHeader("Accept", "application/json;charset=UTF-8");
        InternalHttpClient.Response response = httpClient.get(request);
        return new HttpResponse(response.code, response.message, response.body, response.getHeaders());
    }

    @Override
    public HttpResponse sendEvent(byte[] content) throws IOException {
        InternalHttpClient.Post request = new InternalHttpClient.Post(config.getEventsUrl(), content);
        request.addHeader("Content-Type", "application/json;charset=UTF-8");
        request.addHeader("Accept", "application/json;charset=UTF-8");
        InternalHttpClient.Response response = httpClient.post(request);
        return new HttpResponse(response.code, response.message, response.body, response.getHeaders());
    }

    /**
     * Выполнить запрос.
     *
     * Поддерживаются методы GET и POST; адрес запроса дополняет пользовательский адрес из конфигурации.
     *
     * @param httpRequest http запрос для сервера фискализации
     * @return ответ на запрос
     */
    @Override
    public HttpResponse execute(HttpRequest httpRequest) throws IOException {
        // Method names are compared exactly, so "GET" matches but "get" falls through to the
        // unsupported-method exception. Caller headers are copied one by one, in their original
        // order.
        if ("GET".equals(httpRequest.method())) {
            String url = buildCustomUrl(httpRequest);
            InternalHttpClient.Get request = new InternalHttpClient.Get(url);
            HttpHeaders headers = httpRequest.headers();
            for (int i = 0, size = headers.size(); i < size; i++) {
                request.addHeader(headers.name(i), headers.value(i));
            }
            InternalHttpClient.Response response = httpClient.get(request);
            return new HttpResponse(response.code, response.message, response.body, response.getHeaders());
        }

        if ("POST".equals(httpRequest.method())) {
            String url = buildCustomUrl(httpRequest);
            InternalHttpClient.Post request = new InternalHttpClient.Post(url, httpRequest.body().getContent());
            HttpHeaders headers = httpRequest.headers();
            // The body's content type is added before the caller's headers. Unlike the fixed
            // operations, no Accept header is added here unless the caller supplies one.
            request.addHeader("Content-Type", httpRequest.body().getContentType());
            for (int i = 0, size = headers.size(); i < size; i++) {
                String name = headers.name(i);
                request.addHeader(name, headers.value(i));
            }
            InternalHttpClient.Response response = httpClient.post(request);
            return new HttpResponse(response.code, response.message, response.body, response.getHeaders());
        }

        // Any method other than GET or POST ends in an unchecked UnsupportedOperationException
        // rather than an IOException.
        throw new UnsupportedOperationException("method \"" + httpRequest.method() + "\" is not supported");
    }

    @Override
    public HttpResponse synchronizeTime(byte[] content) throws IOException {
        InternalHttpClient.Post request = new InternalHttpClient.Post(config.getTimeSyncUrl(), content);
        request.addHeader("Content-Type", "application/json;charset=UTF-8");
        request.addHeader("Accept", "application/json;charset=UTF-8");
        InternalHttpClient.Response response = httpClient.post(request);
        return new HttpResponse(response.code, response.message, response.body, response.getHeaders());
    }

    /**
     * Joins the configured custom URL and the request path, dropping exactly one leading slash.
     * For example, base "root/" with path "/docs" gives "root/docs", and path "//docs" gives
     * "root//docs". No separator is inserted, so the base must supply its own trailing one.
     */
    private String buildCustomUrl(HttpRequest httpRequest) {
        StringBuilder sb = new StringBuilder();
        sb.append(config.getCustomUrl());
        if (httpRequest.url().startsWith("/")) {
            sb.append(httpRequest.url().substring(1));
        } else {
            sb.append(httpRequest.url());
        }
        return sb.toString();
    }
}

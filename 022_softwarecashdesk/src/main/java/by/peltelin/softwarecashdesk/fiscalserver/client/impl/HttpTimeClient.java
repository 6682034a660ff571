/*
 * Asks the fiscal server to synchronize the token clock. execute marshals a TimeSync request,
 * sends it through HttpRepository.synchronizeTime, checks the HTTP status and body, and unmarshals
 * the reply as a Ticket. The Ticket becomes a TimeSyncTicket, which the token's
 * acceptTimeSyncTicket takes next.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl;

import by.peltelin.fiscal.cheque.rest.response.Ticket;
import by.peltelin.softwarecashdesk.fiscalserver.client.http.HttpRepository;
import by.peltelin.softwarecashdesk.fiscalserver.client.http.ObjectMarshaller;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpResponse;
import by.peltelin.softwarecashdesk.fiscaltoken.time.TimeSync;
import by.peltelin.softwarecashdesk.fiscaltoken.time.TimeSyncTicket;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Синхронизация времени токена через сервер фискализации.
 */
class HttpTimeClient {
    /**
     * Compared with the ticket's status code. Any other status gives a ticket with accepted set to
     * false rather than an exception.
     */
    private static final int ACCEPTED = 36864;

    private final HttpRepository repository;
    private final ObjectMarshaller marshaller;

    HttpTimeClient(HttpRepository repository, ObjectMarshaller marshaller) {
        this.repository = repository;
        this.marshaller = marshaller;
    }

    TimeSyncTicket execute(TimeSync timeSync) throws IOException {
        // Fails before any marshalling or network traffic.
        if (timeSync == null) {
            throw new IllegalArgumentException("timeSync == null");
        }
        HttpResponse response = repository.synchronizeTime(marshaller.marshall(timeSync));
        int code = response.getCode();
        // Only 200 and 201 pass. For example, a 500 with the message "Internal" becomes the
        // IOException "Unexpected response [500] Internal", and a null message adds nothing after
        // the bracket.
        if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_CREATED) {
            throw new IOException("Unexpected response [" + code + "]"
                    + (response.getMessage() != null ? " " + response.getMessage() : ""));
        }
        // An empty or missing body is an error even when the status is 200 or 201.
        if (response.getBody() == null || response.getBody().length == 0) {
            throw new IOException("Response does not contains ticket");
        }
        Ticket ticket = marshaller.unmarshall(Ticket.class, response.getBody());
        // Request and signature are copied whatever the status; only the accepted flag depends on
        // it.
        return new TimeSyncTicket(ticket.getStatusCode() == ACCEPTED, ticket.getRequest(), ticket.getSign());
    }
}

/*
 * Sends documents, events and time-sync requests to the fiscal server through HttpRepository,
 * using ObjectMarshaller to turn objects into bytes and back. Submitting a document marshals it,
 * posts it and requires a 200 or 201 reply. It then takes a ticket from the body, or polls the
 * Location header with a sleep before each try until a final status appears or the attempts run
 * out. The result is wrapped with an accepted flag. Events only need a successful status. Time
 * sync is handed to a separate HttpTimeClient.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl;

import by.peltelin.fiscal.cheque.rest.event.request.CashDeskEvent;
import by.peltelin.fiscal.cheque.rest.request.FiscalUserDoc;
import by.peltelin.fiscal.cheque.rest.request.Signature;
import by.peltelin.fiscal.cheque.rest.request.SignatureType;
import by.peltelin.fiscal.cheque.rest.request.UserDoc;
import by.peltelin.fiscal.cheque.rest.response.Ticket;
import by.peltelin.softwarecashdesk.event.DeviceEvent;
import by.peltelin.softwarecashdesk.event.SignedEvent;
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClient;
import by.peltelin.softwarecashdesk.fiscalserver.client.http.HttpRepository;
import by.peltelin.softwarecashdesk.fiscalserver.client.http.ObjectMarshaller;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpRequest;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpResponse;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDocument;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDocumentTicket;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.facade.TokenDocumentTicketFacade;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.facade.UserFormedTokenDocumentFacade;
import by.peltelin.softwarecashdesk.fiscaltoken.time.TimeSync;
import by.peltelin.softwarecashdesk.fiscaltoken.time.TimeSyncTicket;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Реализация интерфейса для связи с сервером фискализации через HTTP.
 * <p>
 * Для отправки фискальных документов, событий, синхронизации времени и получения обратно квитанций.
 */
class HttpFiscalClient implements FiscalClient {

    /**
     * With the defaults, polling sleeps 2000 ms before each of up to 5 requests, so a document can
     * wait about 10 seconds plus request time.
     */
    private static final int ATTEMPTS_TO_GET_TICKET = 5;
    private static final int GET_TICKET_TIMEOUT_MILLIS = 2000;

    private final HttpRepository repository;
    private final ObjectMarshaller marshaller;

    private final long getTicketTimeout;
    /**
     * Because polling is a do-while loop, at least one poll happens even when this is zero or
     * negative.
     */
    private final int attemptsToGetTicket;

    public HttpFiscalClient(final HttpRepository repository, final ObjectMarshaller marshaller) {
        this(repository, marshaller, GET_TICKET_TIMEOUT_MILLIS, ATTEMPTS_TO_GET_TICKET);
    }

    public HttpFiscalClient(final HttpRepository repository,
                            final ObjectMarshaller marshaller,
                            final long getTicketTimeout,
                            final int attemptsToGetTicket) {
        this.repository = repository;
        this.marshaller = marshaller;
        this.getTicketTimeout = getTicketTimeout;
        this.attemptsToGetTicket = attemptsToGetTicket;
    }

    @Override
    public TokenDocumentTicket submitDocument(final TokenDocument document) throws IOException {
        final Ticket ticket;
        // Only UserFormedTokenDocumentFacade is accepted; any other type, or null, raises
        // IllegalArgumentException before anything is sent.
        if (document instanceof UserFormedTokenDocumentFacade) {
            ticket = submitUserDocument(((UserFormedTokenDocumentFacade) document).getDoc());
        } else {
            throw new IllegalArgumentException(String.format(
                    "Invalid document type %s",
                    document == null ? "null" : document.getClass().getSimpleName()));
        }
        // If polling ran out, the ticket may still have a non-final status; it is returned anyway
        // and is marked not accepted.
        return new TokenDocumentTicketFacade(accepted(ticket), ticket);
    }

    @Override
    public TimeSyncTicket synchronizeTime(TimeSync timeSync) throws IOException {
        return new HttpTimeClient(repository, marshaller).execute(timeSync);
    }

    @Override
    public void sendEvent(final DeviceEvent event) throws IOException {
        if (event == null) {
            throw new IllegalArgumentException("event == null");
        }
        final CashDeskEvent cashDeskEvent = new CashDeskEvent();

        cashDeskEvent.setAttachment(event.getAttachment());
        cashDeskEvent.setCashRegisterId(event.getCashRegisterId());
        cashDeskEvent.setCode(event.getCode());
        cashDeskEvent.setDate(event.getDate());
        cashDeskEvent.setParameter(event.getParameter());
        cashDeskEvent.setTokenSerial(event.getTokenSerial());

        // A signature is attached only for SignedEvent, and its type is converted with
        // SignatureType.forValue.
        if (event instanceof SignedEvent) {
            SignedEvent.Signature from = ((SignedEvent) event).getSignature();
            Signature to = new Signature();
            to.setType(SignatureType.forValue(from.getType()));
            to.setValue(from.getValue());
            to.setCertificate(from.getCertificate());

            cashDeskEvent.setSignature(to);
        }
        HttpResponse response = repository.sendEvent(marshaller.marshall(cashDeskEvent));
        // Only the status code matters here; any response body is ignored.
        checkSucceeded(response);
    }

    @Override
    public HttpResponse execute(final HttpRequest request) throws IOException {
        return repository.execute(request);
    }

    private Ticket submitUserDocument(final UserDoc document) throws IOException {
        return getTicket(
                repository.submitUserDocument(
                        document instanceof FiscalUserDoc,
                        marshaller.marshall(document)
                ));
    }

    private Ticket getTicket(final HttpResponse response) throws IOException {
        final ResponseResult result = getResult(response);

        Ticket ticket = result.ticket;
        // Decision order: a body ticket with a final status is returned at once. Otherwise a
        // Location is required and polled. For example, a reply with no body and no Location
        // fails, and a non-final body ticket without a Location also fails.
        if (ticket == null && !result.hasLocation()) {
            throw new IOException("Response does not contains ticket or location");
        }

        if (ticket != null && isFinalStatus(ticket.getStatusCode())) {
            return ticket;
        } else if (!result.hasLocation()) {
            throw new IOException("Response does not contains location");
        }

        return tryToGetAcceptedTicket(result.location);
    }

    private void checkSucceeded(final HttpResponse response) throws IOException {
        int code = response.getCode();
        // Only 200 and 201 pass; for example, a 202 raises an IOException carrying the code and
        // any message.
        if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_CREATED) {
            throw new IOException("Unexpected response [" + code + "]"
                    + (response.getMessage() != null ? " " + response.getMessage() : ""));
        }
    }

    private ResponseResult getResult(final HttpResponse response) throws IOException {
        checkSucceeded(response);
        Ticket ticket = null;

        final byte[] body = response.getBody();
        final String location = response.getHeaders().get("Location");

        // An absent or empty body leaves the ticket null instead of failing the parse, so a reply
        // with only a Location still works.
        if (body != null && body.length > 0) {
            ticket = readTicket(body);
        }

        return new ResponseResult(ticket, location);
    }

    private Ticket tryToGetAcceptedTicket(final String location) throws IOException {
        int attempts = 0;
        Ticket ticket;
        // Each pass sleeps first, then fetches and returns the first final ticket. With the
        // defaults, the fifth non-final ticket is returned as it is.
        do {
            try {
                delay();
                ticket = getTicketByLocation(location);
                if (isFinalStatus(ticket.getStatusCode())) {
                    return ticket;
                }
            } catch (final InterruptedException e) {
                throw new IOException("Interrupted", e);
            }
        } while (++attempts < attemptsToGetTicket);

        return ticket;
    }

    void delay() throws InterruptedException {
        Thread.sleep(getTicketTimeout);
    }

    private Ticket getTicketByLocation(final String location) throws IOException {
        final HttpResponse response = repository.getTicket(location);
        final ResponseResult result = getResult(response);
        // A poll reply must carry a ticket in its body; a further Location in it is not followed.
        if (result.ticket == null) {
            throw new IOException("Can't get a ticket by location, ticket is empty");
        }
        return result.ticket;
    }

    private Ticket readTicket(final byte[] body) throws IOException {
        try {
            return marshaller.unmarshall(Ticket.class, body);
        } catch (IOException e) {
            // Parse failures are rethrown as an IOException that keeps the original exception as
            // its cause.
            throw new IOException("Can't parse received ticket", e);
        }
    }

    // Статусы квитанции, после которых повторный запрос не нужен
    private boolean isFinalStatus(int status) {
        // Only these codes stop polling; any other code leads to another attempt until the attempt
        // limit is reached.
        switch (status) {
            case 36864:
            case 36866:
            case 36867:
            case 36868:
            case 36869:
            case 36870:
            case 36871:
            case 36873:
                return true;
            default:
                return false;
        }
    }

    private boolean accepted(final Ticket ticket) {
        // Only 36864 counts as accepted, so every other final status gives a ticket marked not
        // accepted.
        return ticket.getStatusCode() == 36864;
    }

    private class ResponseResult {
        final Ticket ticket;
        final String location;

        public ResponseResult(final Ticket ticket, final String location) {
            this.ticket = ticket;
            this.location = location;
        }

        /**
         * An empty Location header is treated the same as a missing one.
         */
        boolean hasLocation() {
            return location != null && !location.isEmpty();
        }
    }
}

/*
 * Wraps the server's REST Ticket as a TokenDocumentTicket. The acceptance flag is passed in
 * separately rather than read from the ticket. The error accessors read the status code and
 * message from the wrapped ticket, so that ticket has to be present whenever they are called.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl.facade;

import by.peltelin.fiscal.cheque.rest.response.Ticket;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDocumentTicket;

/**
 * Квитанция сервера на документ; несёт подписанное сервером подтверждение для токена.
 */
public class TokenDocumentTicketFacade implements TokenDocumentTicket {
    private final boolean accepted;
    private final Ticket ticket;

    public TokenDocumentTicketFacade(boolean accepted, Ticket ticket) {
        this.accepted = accepted;
        this.ticket = ticket;
    }

    public Ticket getTicket() {
        return ticket;
    }

    @Override
    public boolean isAccepted() {
        return accepted;
    }

    @Override
    public int getErrorCode() {
        // An accepted ticket always reports code 0 and never touches the ticket. Otherwise the
        // ticket's status code is returned, so the ticket must be non-null here.
        return accepted ? 0 : ticket.getStatusCode();
    }

    @Override
    public String getErrorMessage() {
        // Turns a null message into "" so callers always get a string. The ticket itself must
        // still be non-null, even for an accepted ticket.
        return ticket.getMessage() != null ? ticket.getMessage() : "";
    }
}

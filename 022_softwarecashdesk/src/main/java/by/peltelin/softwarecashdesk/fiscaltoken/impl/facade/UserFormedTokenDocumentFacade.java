/*
 * Presents a REST UserDoc as a TokenDocument. The content and id are read from the wrapped
 * document on each call. The date is kept beside it, because it is supplied separately rather than
 * taken from the UserDoc. getDoc() gives the raw request object back to code that sends it to the
 * server.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl.facade;

import by.peltelin.fiscal.cheque.rest.request.UserDoc;
import by.peltelin.softwarecashdesk.fiscaltoken.DocumentDate;
import by.peltelin.softwarecashdesk.fiscaltoken.Signature;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDocument;

/**
 * Документ из очереди токена вместе с его представлением для сервера фискализации.
 */
public class UserFormedTokenDocumentFacade implements TokenDocument {
    private final UserDoc doc;
    private final DocumentDate date;

    public UserFormedTokenDocumentFacade(UserDoc doc, DocumentDate date) {
        this.doc = doc;
        this.date = date;
    }

    public UserDoc getDoc() {
        return doc;
    }

    @Override
    public byte[] getContent() {
        return doc.getContent();
    }

    @Override
    public String getId() {
        return doc.getId();
    }

    @Override
    public DocumentDate getDate() {
        return date;
    }

    @Override
    public Signature getSignature() {
        // Wraps doc.getSign() in a new Signature object on every call, so two calls return
        // distinct Signature instances.
        return new Signature(doc.getSign());
    }
}

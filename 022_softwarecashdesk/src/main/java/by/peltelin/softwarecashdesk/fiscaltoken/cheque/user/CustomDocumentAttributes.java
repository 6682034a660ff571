/*
 * Immutable holder for a document date alone, with no number. The date is stored without any
 * check, so null is kept as is.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.cheque.user;

import by.peltelin.softwarecashdesk.fiscaltoken.DocumentDate;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.DocumentAttributes;

public class CustomDocumentAttributes implements DocumentAttributes {

    private final DocumentDate date;

    public CustomDocumentAttributes(DocumentDate date) {
        this.date = date;
    }

    public DocumentDate getDate() {
        return date;
    }
}

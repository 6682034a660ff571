/*
 * Immutable holder that pairs a document date with a long number. Both values are fixed in the
 * constructor and read through getters, and neither is checked, so a null date is stored as given.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.cheque.user;

import by.peltelin.softwarecashdesk.fiscaltoken.DocumentDate;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.DocumentAttributes;

public class ChequeAttributes implements DocumentAttributes {
    private final DocumentDate date;
    private final long number;

    public ChequeAttributes(DocumentDate date, long number) {
        this.date = date;
        this.number = number;
    }

    public DocumentDate getDate() {
        return date;
    }

    public long getNumber() {
        return number;
    }
}

/*
 * Immutable holder that pairs a document date with an int number, where the cheque attributes use
 * a long. Both values are stored unchecked in the constructor and read back through getters.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.cheque.user;

import by.peltelin.softwarecashdesk.fiscaltoken.DocumentDate;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.DocumentAttributes;

public class ReportAttributes implements DocumentAttributes {
    private final DocumentDate date;
    private final int number;

    public ReportAttributes(DocumentDate date, int number) {
        this.date = date;
        this.number = number;
    }

    public DocumentDate getDate() {
        return date;
    }

    public int getNumber() {
        return number;
    }
}

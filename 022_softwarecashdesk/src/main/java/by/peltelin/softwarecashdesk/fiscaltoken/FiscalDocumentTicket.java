package by.peltelin.softwarecashdesk.fiscaltoken;

/**
 * Use-case
 * * Принятие кассового документа на сервере
 * @Deprecated use TokenDocumentTicket
 */
@Deprecated
public interface FiscalDocumentTicket extends TokenDocumentTicket { }

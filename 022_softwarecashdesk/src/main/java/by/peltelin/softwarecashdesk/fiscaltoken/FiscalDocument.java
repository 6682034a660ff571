package by.peltelin.softwarecashdesk.fiscaltoken;

/**
 * Use-case
 * * Получение кассового документа, находящегося в очереди
 * * Использование фискальной памяти
 * @Deprecated use TokenDocument
 */
@Deprecated
public interface FiscalDocument extends TokenDocument { // Deprecated
    /**
     * Kept for the deprecated getFiscalDocuments methods. New code uses TokenDocument.
     */
    long getCryptoCounter();
    FiscalDocumentType getType();
}

package by.peltelin.softwarecashdesk.fiscaltoken;

/**
 * Use-case 
 * * Получение кассового документа, находящегося в очереди
 * @Deprecated
 */
public enum FiscalDocumentType { // Deprecated
    /**
     * Values returned by the deprecated FiscalDocument.getType.
     */
    SALE_CHEQUE,
    DEPOSIT_CHEQUE,
    WITHDRAW_CHEQUE,
    MONEYBACK_CHEQUE,
    ROLLBACK_CHEQUE,
    Z_REPORT
}

/*
 * Maps a cash document to its fiscal document type by testing the runtime class of its inner
 * document against six request classes, in a fixed order. The first match wins. Any other class
 * raises IllegalStateException.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl;

import by.peltelin.fiscal.cheque.rest.request.CashDoc;
import by.peltelin.fiscal.cheque.rest.request.CashDocDeposit;
import by.peltelin.fiscal.cheque.rest.request.CashDocMoneyBack;
import by.peltelin.fiscal.cheque.rest.request.CashDocRollback;
import by.peltelin.fiscal.cheque.rest.request.CashDocSale;
import by.peltelin.fiscal.cheque.rest.request.CashDocWithdraw;
import by.peltelin.fiscal.cheque.rest.request.CashDocZReport;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalDocumentType;

final class FiscalDocumentTypeFactory {
    public FiscalDocumentType create(CashDoc cashDoc) {
        if (cashDoc.getDocument() instanceof CashDocSale) {
            return FiscalDocumentType.SALE_CHEQUE;
        } else if (cashDoc.getDocument() instanceof CashDocDeposit) {
            return FiscalDocumentType.DEPOSIT_CHEQUE;
        } else if (cashDoc.getDocument() instanceof CashDocWithdraw) {
            return FiscalDocumentType.WITHDRAW_CHEQUE;
        } else if (cashDoc.getDocument() instanceof CashDocMoneyBack) {
            return FiscalDocumentType.MONEYBACK_CHEQUE;
        } else if (cashDoc.getDocument() instanceof CashDocRollback) {
            return FiscalDocumentType.ROLLBACK_CHEQUE;
        } else if (cashDoc.getDocument() instanceof CashDocZReport) {
            return FiscalDocumentType.Z_REPORT;
        } else {
            // The message carries the document's unique id. A null inner document also ends here,
            // because instanceof is false for null.
            throw new IllegalStateException(String.format("Неизвестный тип документа %s", cashDoc.getDocId().getUniqueId()));
        }
    }
}

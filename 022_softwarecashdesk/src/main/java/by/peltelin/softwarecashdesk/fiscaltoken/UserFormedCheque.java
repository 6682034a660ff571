package by.peltelin.softwarecashdesk.fiscaltoken;

/**
 * Use-case
 * * Получение кассового документа (типа чек из пользовательски-сформированных?), находящегося в очереди
 */
public interface UserFormedCheque extends TokenDocument {

    /**
     * * Получение значения сквозного счетчика документов, по значению которого можно найти документ в транзакции чтения по идентификатору
     * @return значение сквозного счетчика документов
     */
    long getCryptoCounter();

}

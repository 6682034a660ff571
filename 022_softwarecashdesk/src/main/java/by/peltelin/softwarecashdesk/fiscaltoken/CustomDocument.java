package by.peltelin.softwarecashdesk.fiscaltoken;

/**
 * Use-case
 * * Самостоятельное формирование документа
 */
public interface CustomDocument extends TokenDocument{

    /**
     * * Получение значения сквозного счетчика документов, по значению которого можно найти документ в транзакции чтения по идентификатору
     * @return значение сквозного счетчика документов
     */
    long getDocumentCounter();

}

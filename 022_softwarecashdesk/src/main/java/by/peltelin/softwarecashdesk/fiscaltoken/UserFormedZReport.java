package by.peltelin.softwarecashdesk.fiscaltoken;

/**
 * Use-case
 * * Получение zотчета, находящегося в очереди
 */
public interface UserFormedZReport extends TokenDocument{

    /**
     * * Получение значения сквозного счетчика документов, по значению которого можно найти zотчет в транзакции чтения по идентификатору
     * @return значение сквозного счетчика документов
     */
    long getCryptoCounter();
}

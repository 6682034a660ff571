package by.peltelin.fiscal.cheque.rest.request;

/**
 * Фискальный документ (чек или отчёт), сформированный пользователем.
 */
public class FiscalUserDoc extends UserDoc {
    private long number;

    /**
     * @return номер чека или отчёта
     */
    public long getNumber() {
        return number;
    }

    public void setNumber(long number) {
        this.number = number;
    }
}

package by.peltelin.softwarecashdesk.fiscaltoken;

import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Cheque;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Deposit;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.MoneyBack;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Rollback;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Sale;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Withdraw;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.XReport;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.ZReport;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * Методы взаимодействия с фискальной памятью токена.
 * Формирование кассового документа и передача его на токен на хранение в фискальную память.
 * Формирование  z-отчета и фиксация его в фискальной памяти.
 * Получение баланса кассы. Формирование x-отчета.
 * Регистрация отмены продажи за кассовую смену.
 */
public interface TokenManagedFiscalMemory {


    /**
     * Проверяет открытие смены
     * @throws IOException
     * @throws TokenException при ошибке токена отличной от оперативной
     * @throws UnpluggedTokenException токен отключился
     * @return Возвращает true, если смена открыта и false в противном случае.
     */
    boolean isShiftOpened() throws IOException, TokenException, UnpluggedTokenException;

    /**
     * Открытие кассовой смены. После закрытия смены необходимо закрыть смену перед повторным открытием
     * Формат даты: цыфры, дата отделена точками, время - двоеточиями
     * @param shiftNumber - номер кассовой смены
     * @param sequenceNumber - номер очереди
     * @param openDate - дата открытия смены - передается через набор цифр
     * @param currencyRates - могут быть переданы курсы доступных на устройстве валют
     * @throws IOException
     * @throws TokenException при стандартных ошибках токена
     * @throws UnpluggedTokenException токен отключился
     */
    void openShift(long shiftNumber, long sequenceNumber,  Date openDate, List<TokenCurrencyRate> currencyRates) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Получение курса заданной валюты к национальной на текущую дату. Документ обменного курса должен существовать!
     *
     * @param currencyCode 3-разрядный числовой код валюты по классификатору валют ИСО4217
     * @return courseValue
     * @throws IOException
     * @throws UnpluggedTokenException токен отключился
     * @throws TokenException при стандартных ошибках токена
     *
     */
    TokenCurrencyRate getCurrencyRate(String currencyCode) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Закрытие кассовой смены. Формирование Z-отчета и передача его на токен.
     * Формат даты: цыфры, дата отделена точками, время - двоеточиями
     * @param closeDate - дата закрытия смены - передается через набор цифр.
     * @throws IOException
     * @throws UnpluggedTokenException токен отключился
     * @throws TokenException при стандартных ошибках токена
     * @return z-отчет за кассовую смену, представленную как набор из суммы выручек, приходящихся на каждую пару валюта-налоговая ставка
     */
    ZReport closeShift(Date closeDate) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Формирование чека
     * @param cheque чек
     * @throws IOException
     * @throws UnpluggedTokenException токен отключился
     * @throws TokenException ожидаемая ошибка токена
     * @return уникальный идентификатор документа на токене
     */
    String registerCheque(Cheque cheque) throws IOException,UnpluggedTokenException, TokenException;

    /**
     * Создание неподписанной транзакции кассового документа БЕЗ передачи его на токен
     * @return транзакция кассового документа
     */
    Deposit createDeposit(Cheque.Header header) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Создание неподписанной транзакции кассового документа БЕЗ передачи его на токен
     * @return транзакция кассового документа
     */
    Withdraw createWithdraw(Cheque.Header header) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Создание неподписанной транзакции кассового документа БЕЗ передачи его на токен
     * @return транзакция кассового документа
     */
    Rollback createRollback(Cheque.Header header) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Создание неподписанной транзакции кассового документа БЕЗ передачи его на токен
     * @return транзакция кассового документа
     */
    MoneyBack createMoneyBack(Cheque.Header header) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Создание неподписанной транзакции кассового документа БЕЗ передачи его на токен
     * @return транзакция кассового документа
     */
    Sale createSale(Cheque.Header header) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Формирование x-отчета
     * @return x-отчета, который не фиксируется на токене
     * @throws IOException
     * @throws UnpluggedTokenException токен отключился
     * @throws TokenException при стандартных ошибках токена
     */
    XReport getXReport() throws IOException,UnpluggedTokenException, TokenException;

    /**
     * Получение информации по балансу кассы
     * @return список с информацией о кассовой сумме в разных валютах
     */
    List<Amount> getIncomeBalance() throws IOException,UnpluggedTokenException, TokenException;

    /**
     * Получение наличия в кассе (Income - doubled-entry accounting) на определенный момент времени (нельзя получить на момент, когда операция еще не выполнена)
     *
     * @param currencyCode 3-разрядный числовой код валюты по классификатору валют ИСО4217
     * @return наличие в кассе на заданный момент времени
     * @throws IOException
     * @throws UnpluggedTokenException токен отключился
     * @throws TokenException при стандартных ошибках токена
     */
    Amount getCashIn(String currencyCode) throws IOException,UnpluggedTokenException, TokenException;

    /**
     * Коррекция продаж (случай аннулированной за день операции)
     * @param correctVal - сумма аннулируемой операции (используется  в дальнейшем при подсчете сумм выручки)
     * @throws IOException
     * @throws TokenException при стандартных ошибках токена
     * @throws UnpluggedTokenException токен отключился
     */
    void registerSalesCorrection(BigDecimal correctVal) throws IOException, TokenException, UnpluggedTokenException;

    /**
     * Регистрация отмены продажи
     * @param society получатель
     * @param quantity количество позиций в чеке
     * @param saleVal  сумма отмены операции
     * @throws IOException
     * @throws TokenException при стандартных ошибках токена
     * @throws UnpluggedTokenException токен отключился
     */
    void registerSalesCancellation(Amount society, int quantity, BigDecimal saleVal) throws IOException, TokenException, UnpluggedTokenException;

    /**
     * Получение порядкового номера нового чека
     * @return очередной номер чека с учетом сохранённых данных касссового состояния
     * @throws IOException
     * @throws TokenException при стандартных ошибках токена
     * @throws UnpluggedTokenException токен отключился
     */
    long getNextChequeNumber() throws IOException, UnpluggedTokenException, TokenException;

}

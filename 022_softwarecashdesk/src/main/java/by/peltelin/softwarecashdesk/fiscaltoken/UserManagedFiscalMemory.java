package by.peltelin.softwarecashdesk.fiscaltoken;

import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Document;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.DocumentAttributes;

import java.io.IOException;

/**
 * Формирование и передача кассового документа на токен.
 * Взаимодействие с энергонезависимой памятью токена (передать или получить "Данные о состоянии устройства", получить номер последнего сформированного кассового документа).
 */
public interface UserManagedFiscalMemory {

    /**
     * Создание транзакции кассового документа из переданных пользователем данных БЕЗ передачи его на токен
     * @return исходящая транзакция кассового документа
     */
    Document createDocument(DocumentAttributes attrs) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Передача на токен документа, сформированного пользователем на борту. Документ записывается в очередь документов и получает номер, уникальный для данного токена.
     * Чек корректируется автоматически под действие коррекции отчета (если таковой был проведен до передачи чека-коррекции на токен)
     * @param tx - документ для занесения в хранилище
     * @throws IOException
     * @throws UnpluggedTokenException токен отключился
     * @throws TokenException ожидаемая ошибка токена
     * @return уникальный идентификатор документа на токене
     */
    String registerDocument(Document tx) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Передача кассового документа, сформированного  на стороне пользователя, на токен на хранение в фискальную память. Кассовый документ подписывается ключом пользователя.
     * Документ записывается в очередь документов и получает номер, уникальный для данного токена.
     * @param tx - документ для занесения в хранилище
     * @param sign - подпись пользователя
     * @throws IOException
     * @throws UnpluggedTokenException токен отключился
     * @throws TokenException ожидаемая ошибка токена
     * @return уникальный идентификатор документа на токене
     */
    String registerDocument(Document tx, byte[] sign) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Извлечение данных о состоянии кассы из энергонезависимой памяти токена.
     * @return данные о состоянии кассы.
     * @throws IOException
     * @throws UnpluggedTokenException токен отключился
     * @throws TokenException ожидаемая ошибка работы с буфером хранения данных состояния кассы
     */
    byte[]  getCashDeskState() throws IOException, UnpluggedTokenException,TokenException;

    /**
     * Получение порядкового номера нового чека
     * @return очередной номер чека с учетом сохранённых данных касссового состояния
     * @throws IOException
     * @throws TokenException при стандартных ошибках токена
     * @throws UnpluggedTokenException токен отключился
     */
    long getNextChequeNumber() throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Получение порядкового номера нового отчета
     * @return очередной номер отчета с учетом сохранённых данных касссового состояния
     * @throws IOException
     * @throws TokenException при стандартных ошибках токена
     * @throws UnpluggedTokenException токен отключился
     */

    int getNextReportNumber() throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Передача на токен данных о состоянии кассы для накопления в энергонезависимой памяти токена на хранение.
     * Рекомендуемый формат даты: цыфровой
     * @param date - дата вставки данных кассового состояния в БД
     * @param data - данные о состоянии кассы
     * @throws IOException
     * @throws UnpluggedTokenException токен отключился
     * @throws TokenException ожидаемая ошибка работы с буфером буфера хранения данных состояния кассы
     */
    void writeCashDeskState(DocumentDate date, byte[] data) throws IOException, UnpluggedTokenException, TokenException;

}

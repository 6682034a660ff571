package by.peltelin.softwarecashdesk.fiscaltoken;

import by.peltelin.softwarecashdesk.fiscaltoken.time.TimeSync;
import by.peltelin.softwarecashdesk.fiscaltoken.time.TimeSyncTicket;

import java.io.IOException;

/**
 * Use-case 
 * * Синхронизация времени по событию
 */
public interface TimeSynchronization {

    /**
     * * Генерация запроса на синхронизацию времени.
     * Время на токене всегда локальное. Время в билете должно быть универсальное.
     * Корректность времени на токене - забота процесса очереди, который мониторит успешность отправки билета на сервер
     * @return Билет для передачи на сервер.
     * @throws IOException
     * @throws TokenException при стандартных ошибках токена
     * @throws UnpluggedTokenException токен отключился
     */
    TimeSync generateTimeSyncRequest() throws IOException, TokenException, UnpluggedTokenException;

    /**
     * * Принятие нового времени токеном
     * Время на токене всегда локальное. Время в билете должно быть универсальное.
     * Корректность времени на токене - забота процесса очереди, который мониторит успешность отправки билета на сервер
     * @param ticket Билет, полученный с сервера
     * @return Результат принятия времени
     * @throws IOException
     * @throws TokenException при стандартных ошибках токена
     * @throws UnpluggedTokenException токен отключился
     */
    boolean acceptTimeSyncTicket(TimeSyncTicket ticket) throws IOException, TokenException, UnpluggedTokenException;

}

package by.peltelin.softwarecashdesk.fiscaltoken;

import by.peltelin.softwarecashdesk.event.DeviceEvent;
import by.peltelin.softwarecashdesk.event.SignedEvent;

import java.io.IOException;

/**
 * Use-case
 * * Подписание события
 * * Подписание Х-отчётов
 * * Получение текущего значения счётчика подписей
 */
public interface TokenSignature {

    /**
     * * Подписание события.
     * Процесс очереди горизонтальный, т.е. получив из очереди событие с номером N ждёт пока на радионет придёт событие с номером N+1.
     * Иначе ждёт M секунд событие N+1 "от себя".
     * Если же и это не помогает (нет сети и проч.) - процесс должен асфиксически упасть
     * (в смысле - всё сохранить на жесткий диск) и попытаться отправить событие N+1 при следующем запуске.
     * Сохранение результатов на токен целиком лежит на плечах очереди.
     * @param event Событие
     * @throws IOException
     * @throws UnpluggedTokenException токен отключился
     * @throws TokenException при стандартных ошибках токена
     * @return Подписанное событие
     */
    SignedEvent signEvent(DeviceEvent event) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * * Подписание данных на токене
     * @param data подписываемый набор данных
     * @throws IOException
     * @throws UnpluggedTokenException токен отключился
     * @throws TokenException при стандартных ошибках токена
     * @return ЭЦП в бинарном формате
     */
    byte[] sign(byte[] data) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * * Получение текущего значения счётчика подписей в транзакции чтения
     * @return Значение счётчика подписей
     * @throws IOException
     * @throws UnpluggedTokenException токен отключился
     * @throws TokenException при стандартных ошибках токена
     */
    long getSignCounter() throws IOException, UnpluggedTokenException, TokenException;
}

package by.peltelin.softwarecashdesk.fiscaltoken;

import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * Use-case
 * * Получение документа из очереди документов в транзакции чтения
 */
public interface DocumentQueueElementAccess {

    /**
     * * Позволяет получить документ из очереди по его сквозному счетчику документов, индексация элементов начинается с нуля.
     * Для получения документа по идентификатору необходимо указать cryptoCounter из полученного ранее документа
     * @param cryptoCounter сквозной номер документа
     * @see by.peltelin.softwarecashdesk.fiscaltoken.FiscalSoftwareToken#getDocument(int)
     * @return Документ с заданным в параметрах cryptoCounter
     * @throws IOException
     * @throws UnpluggedTokenException токен отключился
     * @throws TokenException ошибка токена
     * @throws IndexOutOfBoundsException Индекс находится за пределами уже накопившихся данных в очереди
     */
    TokenDocument getDocument(int cryptoCounter) throws IOException, UnpluggedTokenException, TokenException, IndexOutOfBoundsException;

    /**
     * * Позволяет получить последний документ из очереди
     * @return последний документ в очереди
     * @throws IOException
     * @throws UnpluggedTokenException токен отключился
     * @throws TokenException ошибка токена
     * @throws NoSuchElementException когда очередь документов пуста
     */
    TokenDocument getLastDocument() throws IOException, UnpluggedTokenException, TokenException, NoSuchElementException;

    /**
     * * Позволяет получить первый документ из очереди
     * @return первый документ в очереди
     * @throws IOException
     * @throws UnpluggedTokenException токен отключился
     * @throws TokenException ошибка токена
     * @throws NoSuchElementException когда очередь документов пуста
     */
    TokenDocument getFirstDocument() throws IOException, UnpluggedTokenException, TokenException, NoSuchElementException;

}

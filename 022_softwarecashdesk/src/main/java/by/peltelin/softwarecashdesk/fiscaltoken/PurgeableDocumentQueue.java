package by.peltelin.softwarecashdesk.fiscaltoken;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;

/**
 * Use-case
 * * Получение кассовых документов, находящихся в очереди
 * * Принятие кассового документа на сервере
 * * Использование текущих буферов обмена
 * * Использование очереди документов
 */
public interface PurgeableDocumentQueue {

    /**
     * Получение первого документа события, находящегося в очереди
     * @return документ, находящийся в начале очереди
     * @throws IOException
     * @throws UnpluggedTokenException токен отключился
     * @throws TokenException при стандартных ошибках токена
     */
    Enumeration<TokenDocument> getDocuments() throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Получение заданного количества документов событий, находящихся в очереди
     * @param maxCount - получение не более заданного количества документов
     * @return список найденных документов, находящихся в начале очереди
     * @throws IOException
     * @throws UnpluggedTokenException токен отключился
     * @throws TokenException при стандартных ошибках токена
     */
    List<TokenDocument> getDocuments(int maxCount) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Позволяет подтвердить факт принятия документа на сервере, после чего документ удаляется из очереди документов на токене.
     * После принятия документа сервером можно считать, что данный документ находится на хранении в ФП ПТ/на сервере, а для
     * получения фискальной версии документа следует воспользоваться функцией получения документа по его идентификатору.
     * @param ticket Билет документа, в котором содержится информация о том, принятие/непринятие документа сервером
     * @throws IOException
     * @throws UnpluggedTokenException токен отключился
     * @throws TokenException при стандартных ошибках токена
     */
    boolean acceptTicket(TokenDocumentTicket ticket) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * * Получение количества документов в очереди после последнего подтверждения (подключения)
     * @return количество документов в очереди
     * @throws IOException
     * @throws UnpluggedTokenException токен отключился
     * @throws TokenException при стандартных ошибках токена
     */
    int getDocumentsCount() throws IOException,TokenException, UnpluggedTokenException;
}

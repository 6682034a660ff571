package by.peltelin.softwarecashdesk.fiscaltoken;

import java.io.IOException;
import java.util.List;

/**
 * Use-case
 * * Обновление набора ключей, используемых сервером, для проверки подписи пересылаемых данных
 */
public interface ServerKeySet {

    /**
     * * Получение набора ключей, используемых сервером, на токене
     * @return Лист, содержащий ключевые пары
     * @throws IOException
     * @throws UnpluggedTokenException токен отключился
     * @throws TokenException при стандартных ошибках токена
     */
    List<KeySetRecord> getKeySet() throws IOException, UnpluggedTokenException, TokenException;

    /**
     * * Передача на токен нового набора ключей, используемых сервером, в ответ на автоматически формируемые ошибки сервера
     * @param keySet новый набор ключей
     * @throws IOException
     * @throws TokenException при стандартных ошибках токена
     * @throws UnpluggedTokenException токен отключился
     */
    void updateKeySet(byte[] keySet) throws IOException, UnpluggedTokenException, TokenException;
}

package by.peltelin.softwarecashdesk.fiscaltoken;

import java.io.IOException;

/**
 * Use-case
 * * Использование блоков памяти
 * * Использование очереди документов
 */
public interface TokenMemory {

    /**
     * * Получение информации об использовании блоков памяти
     * @return информация об использовании блоков памяти
     * @throws IOException
     * @throws UnpluggedTokenException токен отключился
     * @throws TokenException ошибка токена
     */
    BlocksMemoryUsage getBlocksMemoryUsage() throws IOException, UnpluggedTokenException, TokenException;

    /**
     * * для очистки всех неиспользуемых блоков, дабы экономить блоки памяти токена.
     * @return Количество очищенных блоков,
     *         -1 - если в процессе очистки произошли ошибки, но очистка частично произошла.
     * @throws IOException
     * @throws UnpluggedTokenException токен отключился
     * @throws TokenException ошибка токена
     */
    int cleanUnusedBlocks() throws IOException, UnpluggedTokenException, TokenException;
}

package by.peltelin.softwarecashdesk.fiscaltoken;

import java.io.IOException;

/**
 * Интерфейс набора операций для работы с фискальным санкционированным токеном, который будет использоваться в кассовом ПО
 * Операции, требующие аутентификации ПИНом так же требует возможность отключения токена во время выполнения,
 * для обеспечения возможности прерывания выполнения операции отключением токена
 */
public interface FiscalSoftwareToken extends UserManagedFiscalMemory, PurgeableDocumentQueue,
        TokenSignature, TimeSynchronization, ServerKeySet, DocumentQueueElementAccess, TokenMemory {

    /**
     * @return Структура, содержащая информацию об устройстве
     */
    TokenDeviceInfo getDeviceInfo();

    /**
     * @return Информация, необходимая при регистрации СДС на сервере
     * @throws IOException
     * @throws UnpluggedTokenException токен отключился
     * @throws TokenException при стандартных ошибках токена
     */
    TokenRegistrationInfo getTokenRegistrationInfo() throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Считывает пин-код для доступа к функциям токена
     * @param pin- пин-код в двоичном формате
     * @throws IOException
     * @throws UnpluggedTokenException токен отключился
     * @throws TokenException при стандартных ошибках токена
     * @throws TokenAuthorizationException ожидаемые ошибки авторизации
     */
    void pinCodeAuth(String pin) throws IOException, TokenException, UnpluggedTokenException, TokenAuthorizationException;

    /**
     * * токен аутентифицирует ПУК
     * * обратно настраивает все числовые значения ПИН кода на ноль (для обеспечения возможности переавторизации пользователем)
     * @param puk код разблокировки ПИНа
     * @throws IOException
     * @throws TokenException при стандартных ошибках токена
     * @throws TokenAuthorizationException ожидаемые ошибки авторизации
     */
    void pukCodeAuth(String puk) throws IOException, TokenException, UnpluggedTokenException, TokenAuthorizationException;

    /**
     * * обнуление всех числовых значений ПИН кода
     * * позволяет провести повторную аутентификацию пользователя
     * @throws IOException
     * @throws TokenException при стандартных ошибках токена
     */
    void logOut() throws IOException, TokenException, UnpluggedTokenException;

    /**
     * Изменение ПИН кода. Доступно только после авторизации ПИНом.
     * @param pinCode новый ПИН код
     * @throws TokenException при стандартных ошибках токена
     */
    void changePinCode(String pinCode) throws IOException, TokenException, UnpluggedTokenException;

    /**
     * @param label новый label токена
     * @throws TokenException при стандартных ошибках токена 
     */
    void setLabel(String label) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Закрытие устройства.
     * @throws IOException 
     * @throws TokenException при стандартных ошибках токена
     */
    void close() throws IOException, TokenException, UnpluggedTokenException;

    /**
     * Включение режима экономии энергии - включение паузы между опросами состояния подключения устройства
     * @throws TokenException при стандартных ошибках токена
     */
    void enableLowPowerMode() throws IOException, TokenException, UnpluggedTokenException;

}

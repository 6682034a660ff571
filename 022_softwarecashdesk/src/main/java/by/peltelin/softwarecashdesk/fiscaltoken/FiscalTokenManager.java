package by.peltelin.softwarecashdesk.fiscaltoken;

import by.peltelin.softwarecashdesk.fiscaltoken.firmware.ProgrammableToken;

/**
 * Менеджер для получения экземпляров открытых устройств
 */
public interface FiscalTokenManager {

    /**
     * После открытия данного контекста драйверы устройств услужливо расскажут,
     * поддержку каких устройств смог обеспечить данный API
     * @return Лист, содержащий информацию об имеющихся на устройстве подключеных устройствах
     */
    Iterable<TokenDeviceInfo> getDeviceInfoList();

    /**
     * Открытие интерфейса управления токеном
     * @param deviceInfo
     * @return
     * @throws Exception
     */
    FiscalSoftwareToken openFiscalToken(TokenDeviceInfo deviceInfo) throws Exception;

    /**
     * Открытие интерфейса прошивальщика токена
     * @param deviceInfo
     * @return
     * @throws Exception
     */
    ProgrammableToken openProgrammableToken(TokenDeviceInfo deviceInfo) throws Exception;

}

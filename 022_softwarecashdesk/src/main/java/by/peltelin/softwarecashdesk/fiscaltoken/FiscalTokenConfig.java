package by.peltelin.softwarecashdesk.fiscaltoken;

/**
 * Настройки менеджера токенов. Токены на USB других настроек не требуют, поэтому строка
 * (приложения передают "") не используется; источник устройств задаёт свойство hidapi.backend.
 */
public class FiscalTokenConfig {

    public FiscalTokenConfig(String config) {
    }
}

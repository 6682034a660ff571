package by.peltelin.softwarecashdesk.fiscaltoken;

/**
 * Настройки менеджера токенов. Строка называет источник устройств: пустая строка - токены на USB,
 * имя класса BackendFactory - устройства, которые создаёт эта фабрика.
 */
public class FiscalTokenConfig {
    private final String backend;

    public FiscalTokenConfig(String backend) {
        this.backend = backend;
    }

    public String getBackend() {
        return backend;
    }
}

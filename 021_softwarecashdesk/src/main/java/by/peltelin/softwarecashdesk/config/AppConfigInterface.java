package by.peltelin.softwarecashdesk.config;

/**
 * Настройки приложения: адреса сервера фискализации и доверенные центры.
 */
public interface AppConfigInterface {
    FiscalServerConfigInterface getFiscalServerConfig();
}

/*
 * Builds fiscal token managers by delegating every create() call to a
 * BackendAwareFiscalTokenManagerFactory that is wrapped around a UsbBackendFactory. The wrapped
 * factory is made once, when the instance is constructed, and is then shared by all later calls.
 * The constructor only checks that a config is given, and it fails with IllegalArgumentException
 * when the config is null.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl;

import by.peltelin.fiscal.hidapi.usb.UsbBackendFactory;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalTokenConfig;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalTokenManager;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalTokenManagerFactory;

/**
 * Фабрика менеджера токенов, подключённых по USB. Другой источник устройств (например,
 * программный токен) задаётся системным свойством {@value UsbBackendFactory#BACKEND_PROPERTY}.
 */
public final class DefaultFiscalTokenManagerFactory implements FiscalTokenManagerFactory {
    /**
     * Built once per instance. Each create() returns whatever this delegate produces, including
     * any IllegalStateException it throws.
     */
    private final FiscalTokenManagerFactory factory = new BackendAwareFiscalTokenManagerFactory(new UsbBackendFactory());

    public DefaultFiscalTokenManagerFactory(FiscalTokenConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("config == null");
        }
    }

    @Override
    public FiscalTokenManager create() throws IllegalStateException {
        return factory.create();
    }
}

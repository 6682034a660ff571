/*
 * Wraps one required backend factory, checked for null once in the constructor. Each create call
 * returns a new DefaultTokenManager bound to that backend.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl;

import by.peltelin.fiscal.hidapi.shared.BackendFactory;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalTokenManager;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalTokenManagerFactory;

public final class BackendAwareFiscalTokenManagerFactory implements FiscalTokenManagerFactory {
    private final BackendFactory factory;

    public BackendAwareFiscalTokenManagerFactory(BackendFactory factory) {
        if (factory == null)
            throw new IllegalArgumentException("factory == null");

        this.factory = factory;
    }

    @Override
    public FiscalTokenManager create() throws IllegalStateException {
        // Nothing is cached, so every call builds a separate manager over the same backend
        // factory.
        return new DefaultTokenManager(factory);
    }
}

/*
 * A factory whose create() may throw IllegalStateException.
 */
package by.peltelin.softwarecashdesk.fiscaltoken;

/**
 * Фабрика менеджера токенов.
 */
public interface FiscalTokenManagerFactory {
    FiscalTokenManager create() throws IllegalStateException;
}

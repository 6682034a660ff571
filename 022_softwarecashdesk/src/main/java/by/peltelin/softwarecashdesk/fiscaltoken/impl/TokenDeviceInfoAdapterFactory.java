/*
 * Declares a factory that builds a TokenDeviceInfo from an existing one and a token manager.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl;

import by.peltelin.softwarecashdesk.fiscaltoken.FiscalTokenManager;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDeviceInfo;

public interface TokenDeviceInfoAdapterFactory {
    TokenDeviceInfo create(TokenDeviceInfo deviceInfo, FiscalTokenManager tokenManager);
}

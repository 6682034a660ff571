/*
 * Merges several hardware backends behind one token manager. Listing devices builds a
 * DefaultTokenManager per backend and chains their device lists into one iterable. Each entry is
 * wrapped in an adapter that remembers the manager it came from. Opening a token unwraps the
 * adapter and routes the call to that manager with the wrapped info, so only infos taken from this
 * manager's list can be opened.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl;

import by.peltelin.fiscal.hidapi.shared.BackendFactory;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalSoftwareToken;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalTokenManager;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalTokenManagerFactory;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDeviceInfo;
import by.peltelin.softwarecashdesk.fiscaltoken.UnsupportedTokenTypeException;
import by.peltelin.softwarecashdesk.fiscaltoken.firmware.ProgrammableToken;

import java.util.ArrayList;
import java.util.List;

public final class CompoundBackendFiscalTokenManagerFactory implements FiscalTokenManagerFactory {
    private final BackendFactory[] factories;

    /**
     * At least one backend is required. The varargs array is kept as given, so later changes by
     * the caller alter which backends get scanned.
     */
    public CompoundBackendFiscalTokenManagerFactory(BackendFactory... factories) {
        if (factories == null)
            throw new IllegalArgumentException("factories == null");

        if (factories.length == 0)
            throw new IllegalArgumentException("factories.length == 0");

        this.factories = factories;
    }

    @Override
    public FiscalTokenManager create() throws IllegalStateException {
        // Each call returns a new anonymous manager with no state of its own; it reads the shared
        // backend array whenever it lists devices.
        return new FiscalTokenManager() {
            @Override
            public Iterable<TokenDeviceInfo> getDeviceInfoList() {
                List<CompoundTokenDeviceIterable.TokenDeviceIterableHolder> tokenDeviceIterables = new ArrayList<>();
                // A fresh DefaultTokenManager is built per backend on every listing, paired with
                // its device list so opens can later be routed back to it.
                for (BackendFactory factory : factories) {
                    final FiscalTokenManager manager = new DefaultTokenManager(factory);
                    tokenDeviceIterables.add(new CompoundTokenDeviceIterable.TokenDeviceIterableHolder(manager.getDeviceInfoList(), manager));
                }

                // The lists are joined lazily. With backends A and B holding two devices and one
                // device, iteration yields A1, A2 and then B1, each wrapped with its own manager.
                return new CompoundTokenDeviceIterable(tokenDeviceIterables,
                        new TokenDeviceInfoAdapterFactory() {
                            @Override
                            public TokenDeviceInfo create(TokenDeviceInfo tokenDeviceInfo, FiscalTokenManager fiscalTokenManager) {
                                return new TokenDeviceInfoAdapter(tokenDeviceInfo, fiscalTokenManager);
                            }
                        });
            }

            @Override
            public FiscalSoftwareToken openFiscalToken(TokenDeviceInfo deviceInfo) throws Exception {
                // The wrapped info, not the adapter, is passed on, so the backend manager receives
                // the type it produced.
                if (deviceInfo instanceof TokenDeviceInfoAdapter) {
                    TokenDeviceInfoAdapter adapter = (TokenDeviceInfoAdapter) deviceInfo;
                    return adapter.manager.openFiscalToken(adapter.delegate);
                }

                // Any other info, including a raw backend info or null, is rejected.
                throw new UnsupportedTokenTypeException("Unsupported device");
            }

            @Override
            public ProgrammableToken openProgrammableToken(TokenDeviceInfo deviceInfo) throws Exception {
                if (deviceInfo instanceof TokenDeviceInfoAdapter) {
                    TokenDeviceInfoAdapter adapter = (TokenDeviceInfoAdapter) deviceInfo;
                    return adapter.manager.openProgrammableToken(adapter.delegate);
                }

                throw new UnsupportedTokenTypeException("Unsupported device");
            }
        };
    }

    /**
     * Non-static inner class that forwards every getter to the wrapped info. Its package-visible
     * fields let the anonymous manager unwrap it.
     */
    private class TokenDeviceInfoAdapter implements TokenDeviceInfo {
        final TokenDeviceInfo delegate;
        final FiscalTokenManager manager;

        public TokenDeviceInfoAdapter(TokenDeviceInfo delegate, FiscalTokenManager manager) {
            this.delegate = delegate;
            this.manager = manager;
        }

        @Override
        public String getDeviceName() {
            return delegate.getDeviceName();
        }

        @Override
        public String getDeviceLabel() {
            return delegate.getDeviceLabel();
        }

        @Override
        public String getManufacturerName() {
            return delegate.getManufacturerName();
        }

        @Override
        public String getSerialNumber() {
            return delegate.getSerialNumber();
        }

        @Override
        public String getVersion() {
            return delegate.getVersion();
        }

        @Override
        public int getPinCodeLength() {
            return delegate.getPinCodeLength();
        }

        @Override
        public int getPukCodeLength() {
            return delegate.getPukCodeLength();
        }

        @Override
        public int getPinCodeMaxLength() {
            return delegate.getPinCodeMaxLength();
        }

        @Override
        public int getPukCodeMaxLength() {
            return delegate.getPukCodeMaxLength();
        }

        @Override
        public String getType() {
            return delegate.getType();
        }

        @Override
        public int getDocumentMaxLength() {
            return delegate.getDocumentMaxLength();
        }
    }
}

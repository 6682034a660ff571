/*
 * Finds fiscal tokens among the attached HID devices and opens them either for fiscal work or for
 * firmware programming. A filtering backend keeps only devices with one vendor and product id. The
 * device list is wrapped lazily: each step of iteration opens a device, reads its attributes
 * through a guest session, closes it again, and yields a TokenInfoHolder. Both open methods accept
 * only such holders. They reopen the device from the stored HID info and build an authorizable
 * session using the token feature detected during iteration. If building fails, the device is
 * closed before the exception propagates.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl;

import by.peltelin.fiscal.hidapi.shared.Backend;
import by.peltelin.fiscal.hidapi.shared.BackendFactory;
import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.shared.HidDevice;
import by.peltelin.fiscal.hidapi.shared.HidDeviceInfo;
import by.peltelin.fiscal.hidapi.token.FiscalTokenException;
import by.peltelin.fiscal.hidapi.token.HidFiscalToken;
import by.peltelin.fiscal.hidapi.token.IHidFiscalToken;
import by.peltelin.fiscal.hidapi.token.ITokenSession;
import by.peltelin.fiscal.hidapi.token.TokenFeature;
import by.peltelin.fiscal.hidapi.token.TokenFeatureByVersion;
import by.peltelin.fiscal.hidapi.token.TokenSessionFactory;
import by.peltelin.fiscal.hidapi.token.UndefinedTokenFeature;
import by.peltelin.fiscal.hidapi.token.param.DeviceAttributes;
import by.peltelin.softwarecashdesk.fiscaltoken.DeviceIterationException;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalSoftwareToken;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalTokenManager;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDeviceInfo;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.UnpluggedTokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.UnsupportedTokenTypeException;
import by.peltelin.softwarecashdesk.fiscaltoken.firmware.ProgrammableToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class DefaultTokenManager implements FiscalTokenManager {
    /**
     * Compared with each enumerated device's ids in isToken; both values fit in a positive short,
     * so widening them to int keeps them unchanged.
     */
    private static final short VENDOR_ID = 0x28A1;
    private static final short PRODUCT_ID = 0x0A01;

    /**
     * Already filtered, so every enumeration and open in this class goes through the
     * vendor/product check.
     */
    final Backend backend;

    public DefaultTokenManager(BackendFactory backendFactory) {
        backend = new TokenBackend(VENDOR_ID, PRODUCT_ID, backendFactory.createBackend());
    }

    @Override
    public Iterable<TokenDeviceInfo> getDeviceInfoList() {
        // Devices are listed once, here; their attributes are read later, one per iterator step.
        final List<HidDeviceInfo> devices =  backend.enumerateDevices();
        return new TokenDeviceIterable(devices);
    }

    @Override
    public FiscalSoftwareToken openFiscalToken(TokenDeviceInfo deviceInfo) throws Exception {
        // Only a TokenInfoHolder carries the HID info and token feature needed to reopen the
        // device; any other TokenDeviceInfo is rejected.
        if (deviceInfo instanceof TokenInfoHolder) {
            // Declared outside the try so the catch blocks can close it; closeQuietly tolerates
            // null.
            HidDevice device = null;
            try {
                device = backend.openDevice(((TokenInfoHolder) deviceInfo).hidDeviceInfo);
                TokenFeature tokenFeature = ((TokenInfoHolder) deviceInfo).tokenFeature;
                IHidFiscalToken token = new HidFiscalToken(device,
                    new TokenSessionFactory(device).getAuthorizableSession(tokenFeature),
                    tokenFeature);
                // The returned token takes over the open device; it is closed here only on the two
                // caught failures.
                return new DefaultFiscalSoftwareToken(device, token, deviceInfo);
            } catch (FiscalTokenException e) {
                closeQuietly(device);
                // Low-level token errors keep their code, and a disconnect becomes
                // UnpluggedTokenException.
                throw new TokenException(e, e.getCode());
            } catch (DeviceNotConnectedException e) {
                closeQuietly(device);
                throw new UnpluggedTokenException(e);
            }
        } else {
            throw new UnsupportedTokenTypeException("Unsupported device");
        }
    }

    @Override
    public ProgrammableToken openProgrammableToken(TokenDeviceInfo deviceInfo) throws Exception {
        if (deviceInfo instanceof TokenInfoHolder) {
            // Opened outside the try, so a failure to open propagates with nothing to clean up.
            final HidDevice device = backend.openDevice(((TokenInfoHolder) deviceInfo).hidDeviceInfo);
            try {
                TokenFeature tokenFeature = ((TokenInfoHolder) deviceInfo).tokenFeature;
                return new DefaultProgrammableToken(device,
                    new HidFiscalToken(device, new TokenSessionFactory(device).getAuthorizableSession(tokenFeature), tokenFeature),
                    new USBTokenFirmwareUpload(device, new DefaultTokenFirmwareUpload(device)),
                    deviceInfo);
            } catch (Exception e) {
                // Any failure while building closes the device, then rethrows the same exception
                // unchanged.
                closeQuietly(device);
                throw e;
            }
        } else {
            throw new UnsupportedTokenTypeException("Unsupported device");
        }
    }

    /**
     * Swallows close errors so the exception that triggered cleanup is the one reported.
     */
    private static void closeQuietly(HidDevice device) {
        if (device != null) {
            try {
                device.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Reads attributes in two passes on one guest session. A token with an undefined feature is
     * used only to query the version. The feature chosen from that version then drives the
     * attribute read. The session is closed before the device, and errors from either close are
     * ignored.
     */
    private TokenAttributes readTokenAttributes(HidDeviceInfo path) throws Exception {
        final HidDevice device = backend.openDevice(path);
        try {
            ITokenSession guestSession = new TokenSessionFactory(device).getGuestSession();

            try {
                HidFiscalToken token = new HidFiscalToken(device, guestSession, new UndefinedTokenFeature());

                TokenFeature tokenFeature = new TokenFeatureByVersion(token.getVersion());
                // Rebuilt with the detected feature before reading attributes, reusing the same
                // guest session.
                token = new HidFiscalToken(device, guestSession, tokenFeature);

                DeviceAttributes deviceAttributes = token.getAttributes();
                String version = deviceAttributes.getVersion();
                int pinCodeLen = deviceAttributes.getPinCodeLen();
                int pukCodeLen = deviceAttributes.getPukCodeLen();
                int pinCodeMaxLen = deviceAttributes.getPinCodeMaxLen();
                int pukCodeMaxLen = deviceAttributes.getPukCodeMaxLen();
                // With no label on the token, a device whose HID serial is "A1" is labelled
                // "TOKEN_A1".
                String label = deviceAttributes.getLabel() != null ? deviceAttributes.getLabel() : "TOKEN_" + path.getSerialNumberString();
                int maxDocumentSize = deviceAttributes.getMaxDocumentSize();

                return new TokenAttributes(version, label, pinCodeLen, pukCodeLen, pinCodeMaxLen, pukCodeMaxLen, tokenFeature, maxDocumentSize);
            } finally {
                try {
                    guestSession.close();
                } catch (Exception e) {
                    // ignore
                }
            }

        } catch (FiscalTokenException e) {
            throw new TokenException(e, e.getCode());
        } catch (DeviceNotConnectedException e) {
            throw new UnpluggedTokenException(e);
        } finally {
            try {
                device.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Snapshot of one token taken during iteration; the values do not refresh if the token changes
     * afterwards. It also holds what the open methods need to reopen the device.
     */
    final class TokenInfoHolder implements TokenDeviceInfo {
        final HidDeviceInfo hidDeviceInfo;
        final String deviceLabel;
        final String deviceName;
        final String manufacturerName;
        final String serialNumber;
        final String version;
        final int pinCodeLength;
        final int pukCodeLength;
        final int pinCodeMaxLength;
        final int pukCodeMaxLength;
        final TokenFeature tokenFeature;
        final int maxDocumentSize;

        TokenInfoHolder(HidDeviceInfo device, TokenAttributes tokenAttributes) {
            hidDeviceInfo = device;
            deviceLabel = tokenAttributes.label;
            deviceName = device.getProductString();
            manufacturerName = device.getManufacturerString();
            serialNumber = device.getSerialNumberString();
            version = tokenAttributes.version;
            pinCodeLength = tokenAttributes.pinCodeLength;
            pukCodeLength = tokenAttributes.pukCodeLength;
            pinCodeMaxLength = tokenAttributes.pinCodeMaxLength;
            pukCodeMaxLength = tokenAttributes.pukCodeMaxLength;
            tokenFeature = tokenAttributes.tokenFeature;
            maxDocumentSize = tokenAttributes.maxDocumentSize;
        }

        @Override
        public String getDeviceName() {
            return deviceName;
        }

        @Override
        public String getDeviceLabel() {
            return deviceLabel;
        }

        @Override
        public String getManufacturerName() {
            return manufacturerName;
        }

        @Override
        public String getSerialNumber() {
            return serialNumber;
        }

        @Override
        public String getVersion() {
            return version;
        }

        @Override
        public int getPinCodeLength() {
            return pinCodeLength;
        }

        @Override
        public int getPukCodeLength() {
            return pukCodeLength;
        }

        @Override
        public int getPinCodeMaxLength() {
            return pinCodeMaxLength;
        }

        @Override
        public int getPukCodeMaxLength() {
            return pukCodeMaxLength;
        }

        @Override
        public String getType() {
            // Fixed for every token found by this manager.
            return "usb";
        }

        @Override
        public int getDocumentMaxLength() {
            return maxDocumentSize;
        }
    }


    /**
     * Restricts enumeration to matching ids; opening is passed straight to the delegate without
     * the id check.
     */
    private final class TokenBackend extends Backend {
        final int vendorId;
        final int productId;
        final Backend delegate;

        public TokenBackend(final int vendorId, final int productId, Backend delegate) {
            this.vendorId = vendorId;
            this.productId = productId;
            this.delegate = delegate;
        }

        final boolean isToken(HidDeviceInfo d) {
            return (vendorId == d.getVendorId() && productId == d.getProductId());
        }

        @Override
        public List<HidDeviceInfo> enumerateDevices() {
            final List<HidDeviceInfo> devices = delegate.enumerateDevices();
            // A fresh list on every call, so the delegate's list is never modified.
            final List<HidDeviceInfo> tokens = new ArrayList<HidDeviceInfo>();
            for (HidDeviceInfo d: devices) {
                if (isToken(d)) {
                    tokens.add(d);
                }
            }
            return tokens;
        }

        @Override
        public HidDevice openDevice(HidDeviceInfo hidDeviceInfo) throws IOException {
            return delegate.openDevice(hidDeviceInfo);
        }
    }

    /**
     * Each call to iterator starts over the same enumerated list, so iterating twice reopens and
     * rereads every device.
     */
    private final class TokenDeviceIterable implements Iterable<TokenDeviceInfo> {
        private final Iterable<HidDeviceInfo> hidDeviceIterable;

        public TokenDeviceIterable(Iterable<HidDeviceInfo> hidDeviceIterable) {
            this.hidDeviceIterable = hidDeviceIterable;
        }

        @Override
        public Iterator<TokenDeviceInfo> iterator() {
            return new TokenDeviceIterator(hidDeviceIterable.iterator());
        }
    }

    private final class TokenDeviceIterator implements Iterator<TokenDeviceInfo> {
        private final Iterator<HidDeviceInfo> hidDeviceIterator;

        public TokenDeviceIterator(Iterator<HidDeviceInfo> hidDeviceIterator) {
            this.hidDeviceIterator = hidDeviceIterator;
        }

        @Override
        public boolean hasNext() {
            return hidDeviceIterator.hasNext();
        }

        @Override
        public TokenDeviceInfo next() {
            // The underlying iterator advances before the device is read, so a caller that catches
            // the failure can call next again to skip that device.
            final HidDeviceInfo device = hidDeviceIterator.next();
            try {
                final TokenAttributes tokenAttributes = readTokenAttributes(device);
                return new TokenInfoHolder(device, tokenAttributes);
            } catch (Exception e) {
                // next cannot throw checked exceptions, so every failure is wrapped in
                // DeviceIterationException.
                throw new DeviceIterationException("Failed to read token attributes", e);
            }
        }

        @Override
        public void remove() {
            // Removes the entry from this snapshot list only; no device is affected.
            hidDeviceIterator.remove();
        }
    }

    /**
     * Carries the values read in readTokenAttributes into the TokenInfoHolder constructor.
     */
    private final class TokenAttributes {
        final String version;
        final String label;
        final int pinCodeLength;
        final int pukCodeLength;
        final int pinCodeMaxLength;
        final int pukCodeMaxLength;
        final TokenFeature tokenFeature;
        final int maxDocumentSize;

        public TokenAttributes(String version, String label, int pinCodeLength, int pukCodeLength, int pinCodeMaxLength, int pukCodeMaxLength, TokenFeature tokenFeature, int maxDocumentSize) {
            this.version = version;
            this.label = label;
            this.pinCodeLength = pinCodeLength;
            this.pukCodeLength = pukCodeLength;
            this.pinCodeMaxLength = pinCodeMaxLength;
            this.pukCodeMaxLength = pukCodeMaxLength;
            this.tokenFeature = tokenFeature;
            this.maxDocumentSize = maxDocumentSize;
        }
    }
}

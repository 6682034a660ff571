/*
 * Firmware-programming session over an open HID device. PUK authentication and upgrade preparation
 * go through the HID fiscal token, while verifying and sending the image go through the upload
 * helper. In authentication and upload, a disconnect becomes UnpluggedTokenException and device
 * error codes become TokenException. Progress callbacks wrap each phase, and close releases the
 * token before the device.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.bake.IncorrectPinException;
import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.shared.HidDevice;
import by.peltelin.fiscal.hidapi.token.FiscalTokenException;
import by.peltelin.fiscal.hidapi.token.HidFiscalToken;
import by.peltelin.fiscal.hidapi.token.IHidFiscalToken;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenAuthorizationException;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDeviceInfo;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.UnpluggedTokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.firmware.Firmware;
import by.peltelin.softwarecashdesk.fiscaltoken.firmware.FirmwareUploadException;
import by.peltelin.softwarecashdesk.fiscaltoken.firmware.FirmwareUploadProgress;
import by.peltelin.softwarecashdesk.fiscaltoken.firmware.ProgrammableToken;

import java.io.IOException;

final class DefaultProgrammableToken implements ProgrammableToken {
    private final HidDevice device;
    private final IHidFiscalToken hidFiscalToken;
    private final TokenFirmwareUpload firmwareUpload;
    private final TokenDeviceInfo tokenInfo;

    public DefaultProgrammableToken(HidDevice device,
                                    HidFiscalToken hidFiscalToken,
                                    TokenFirmwareUpload tokenFirmwareUpload,
                                    TokenDeviceInfo tokenInfo) {
        this.device = device;
        this.hidFiscalToken = hidFiscalToken;
        this.firmwareUpload = tokenFirmwareUpload;
        this.tokenInfo = tokenInfo;
    }

    @Override
    public void pukCodeAuth(String puk) throws IOException, TokenException, UnpluggedTokenException, TokenAuthorizationException {
        // The length must lie within the device's minimum and maximum, inclusive; with both limits
        // at 8, only an eight-character code reaches the device. A null PUK is rejected the same
        // way.
        if (puk == null || puk.length() < tokenInfo.getPukCodeLength() || puk.length() > tokenInfo.getPukCodeMaxLength()) {
            throw new TokenAuthorizationException("Неверное значение puk-кода");
        }

        // A bad-message failure and a wrong-code failure both become authorization errors that
        // carry the library's message.
        try {
            hidFiscalToken.authorize(1, puk);
        } catch (FiscalTokenException e) {
            throw new TokenException(e, e.getCode());
        } catch (DeviceNotConnectedException e) {
            throw new UnpluggedTokenException(e);
        } catch (IllegalMesssageException e) {
            throw new TokenAuthorizationException("Ошибка авторизации: " + e.getMessage(), e);
        } catch (IncorrectPinException e) {
            throw new TokenAuthorizationException("Ошибка авторизации: " + e.getMessage(), e);
        }
    }

    @Override
    public void upload(Firmware firmware, final FirmwareUploadProgress firmwareUploadProgress)
            throws IOException, TokenException, UnpluggedTokenException, FirmwareUploadException {
        // The device is put into upgrade mode and the image verified before onAfterPrepareUpload,
        // so a failure there skips every later callback.
        firmwareUploadProgress.onBeforePrepareUpload();
        prepareToUpgrade();

        try {
            // Only a disconnect is translated here; other declared failures propagate unchanged.
            firmwareUpload.verify(firmware.getData());
        } catch (DeviceNotConnectedException e) {
            throw new UnpluggedTokenException(e);
        }

        firmwareUploadProgress.onAfterPrepareUpload();
        firmwareUploadProgress.onBeforeUpload();

        try {
            // Passes each uploaded/total pair from the helper straight to the caller's listener.
            firmwareUpload.setConsumer(new TokenFirmwareUpload.FirmwareUploadConsumer() {
                @Override
                public void onUploading(int uploaded, int total) {
                    firmwareUploadProgress.onUploading(uploaded, total);
                }
            });
            firmwareUpload.upload();
        } catch (DeviceNotConnectedException e) {
            throw new UnpluggedTokenException(e);
        }

        // Reached only if upload returned normally.
        firmwareUploadProgress.onAfterUpload();
    }

    @Override
    public void close() throws TokenException, UnpluggedTokenException, IOException {
        // Each close is tried on its own and every exception is swallowed. A failing token close
        // still lets the device close, and no checked exception escapes.
        try {
            hidFiscalToken.close();
        } catch (Exception ignored) {
        }

        try {
            device.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Device-side errors keep their code inside TokenException, and a disconnect becomes
     * UnpluggedTokenException.
     */
    private void prepareToUpgrade() throws IOException, TokenException, UnpluggedTokenException {
        try {
            hidFiscalToken.prepareToFirmwareUpgrade();
        } catch (FiscalTokenException e) {
            throw new TokenException(e, e.getCode());
        } catch (DeviceNotConnectedException e) {
            throw new UnpluggedTokenException(e);
        }
    }
}

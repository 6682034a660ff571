/*
 * Wraps another firmware uploader so that each verify or upload runs with the zero-length-packet
 * flag switched on and the device timeout set to TIMEOUT. Both settings are read first and
 * restored in a finally block, so the device returns to its prior configuration whether the call
 * succeeds or throws. Progress consumers are passed straight to the wrapped uploader.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl;

import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.shared.HidDevice;
import by.peltelin.fiscal.hidapi.usb.ZeroLengthPacketConfigurable;
import by.peltelin.softwarecashdesk.fiscaltoken.firmware.FirmwareUploadException;

import java.io.IOException;

final class USBTokenFirmwareUpload implements TokenFirmwareUpload {
    /**
     * Applied only while one verify or upload runs; the device's own timeout is put back
     * afterwards.
     */
    private static final int TIMEOUT = 10 * 1000;


    private final HidDevice device;
    private final TokenFirmwareUpload delegate;
    private final ZeroLengthPacketConfigurable zeroLengthPacketConfigurable;

    public USBTokenFirmwareUpload(HidDevice device, TokenFirmwareUpload delegate) {
        this.device = device;
        this.delegate = delegate;
        this.zeroLengthPacketConfigurable = toZeroLengthPacketConfigurable(device);
    }

    /**
     * Devices without the ZeroLengthPacketConfigurable interface get a no-op implementation whose
     * flag always reads false, so only the timeout changes for them.
     */
    private static ZeroLengthPacketConfigurable toZeroLengthPacketConfigurable(HidDevice device) {
        final ZeroLengthPacketConfigurable zeroLengthPacketConfigurable;
        if (device instanceof ZeroLengthPacketConfigurable) {
            zeroLengthPacketConfigurable = (ZeroLengthPacketConfigurable)device;
        } else {
            zeroLengthPacketConfigurable = new ZeroLengthPacketConfigurable() {
                @Override
                public boolean isZeroLengthPacketRequired() {
                    return false;
                }

                @Override
                public void setZeroLengthPacketRequired(boolean required) {

                }
            };
        }
        return zeroLengthPacketConfigurable;
    }

    @Override
    public void verify(byte[] firmware) throws DeviceNotConnectedException, IOException, FirmwareUploadException {
        // Both settings are captured before anything is changed, so the finally block can restore
        // them exactly.
        final boolean isZeroLengthPacketRequired = zeroLengthPacketConfigurable.isZeroLengthPacketRequired();
        final int timeout = device.getTimeout();
        try {
            zeroLengthPacketConfigurable.setZeroLengthPacketRequired(true);
            device.setTimeout(TIMEOUT);
            delegate.verify(firmware);
        } finally {
            // Restored even when the delegate throws, so a failed transfer does not leave the
            // device in upload mode.
            zeroLengthPacketConfigurable.setZeroLengthPacketRequired(isZeroLengthPacketRequired);
            device.setTimeout(timeout);
        }
    }

    @Override
    public void upload() throws DeviceNotConnectedException, IOException, FirmwareUploadException {
        final boolean isZeroLengthPacketRequired = zeroLengthPacketConfigurable.isZeroLengthPacketRequired();
        final int timeout = device.getTimeout();
        try {
            zeroLengthPacketConfigurable.setZeroLengthPacketRequired(true);
            device.setTimeout(TIMEOUT);
            delegate.upload();
        } finally {
            zeroLengthPacketConfigurable.setZeroLengthPacketRequired(isZeroLengthPacketRequired);
            device.setTimeout(timeout);
        }
    }

    @Override
    public void setConsumer(FirmwareUploadConsumer consumer) {
        // Progress reports come from the wrapped uploader, which is the one that sends the blocks.
        delegate.setConsumer(consumer);
    }
}

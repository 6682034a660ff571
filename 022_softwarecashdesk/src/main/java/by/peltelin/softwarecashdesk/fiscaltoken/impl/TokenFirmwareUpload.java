/*
 * Contract for sending firmware to a token in two calls, verify and then upload, with an optional
 * progress consumer.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl;

import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.softwarecashdesk.fiscaltoken.firmware.FirmwareUploadException;

import java.io.IOException;

interface TokenFirmwareUpload {
    void verify(byte[] firmware) throws DeviceNotConnectedException, IOException, FirmwareUploadException;
    void upload() throws DeviceNotConnectedException, IOException, FirmwareUploadException;
    void setConsumer(FirmwareUploadConsumer consumer);

    public interface FirmwareUploadConsumer {
        /**
         * In DefaultTokenFirmwareUpload, uploaded is the cumulative number of bytes sent so far
         * and total is the image length.
         */
        void onUploading(int uploaded, int total);
    }
}

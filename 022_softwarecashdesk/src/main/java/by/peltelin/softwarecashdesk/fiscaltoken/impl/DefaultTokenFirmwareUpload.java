/*
 * Streams a firmware image to an HID device in blocks whose sizes the device itself requests.
 * verify writes a fixed command, takes the first block length from the reply, pushes the whole
 * image once, and only then stores that length together with the image. upload replays the same
 * transfer from the stored length, so it must follow a verify that returned normally. Every
 * reply's status byte is checked, and an optional consumer receives the running byte count after
 * each block.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl;

import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.shared.HidDevice;
import by.peltelin.softwarecashdesk.fiscaltoken.firmware.FirmwareUploadException;

import java.io.IOException;

class DefaultTokenFirmwareUpload implements TokenFirmwareUpload {
    /**
     * Fixed command written before the first block; the device's reply to it carries the length of
     * the first block to send.
     */
    private static final byte[] MAGIC = {(byte) 0xff, (byte) 0xff, (byte) 0xff, 0x01, (byte) 0x83, 0x00, 0x04, 0x00, 0x13, 0x00, 0x00};

    private final HidDevice device;
    /**
     * Set only after a verify completes without exception; upload refuses to run while it is still
     * null.
     */
    private VerifiedFirmware verifiedFirmware;
    /**
     * Optional; when null, blocks are sent without progress reports.
     */
    private FirmwareUploadConsumer consumer;

    public DefaultTokenFirmwareUpload(HidDevice device) {
        this.device = device;
    }

    @Override
    public void verify(byte[] firmware) throws DeviceNotConnectedException, IOException, FirmwareUploadException {
        device.write(MAGIC);
        final byte[] ans = device.read();
        final int blockLength = nextBlockLength(ans);
        transferBufByBlocks(firmware, 0, blockLength);
        verifiedFirmware = new VerifiedFirmware(blockLength, firmware);
    }

    @Override
    public void upload() throws DeviceNotConnectedException, IOException, FirmwareUploadException {
        if (verifiedFirmware == null) {
            throw new IllegalStateException("Firmware must be checked before upload into device");
        }
        transferBufByBlocks(verifiedFirmware.firmware, 0, verifiedFirmware.firstTransferLength);
    }

    @Override
    public void setConsumer(FirmwareUploadConsumer consumer) {
        this.consumer = consumer;
    }

    /**
     * Sends one block, reads the device's reply, and recurses with the length the reply asks for,
     * returning the final offset. Example with a 10-byte image and a first length of 4: bytes 0..3
     * go out, the reply asks for 8, only 6 remain, so bytes 4..9 go out, the reply asks for 0, and
     * 10 is returned.
     */
    private int transferBufByBlocks(byte[] data, int offset, int blockLength) throws DeviceNotConnectedException, IOException, FirmwareUploadException {
        final int dataSize = data.length;
        if (offset > dataSize) {
            throw new IllegalStateException("offset is bigger than buffer length");
        }
        // A requested length of zero ends the transfer at the current offset, even if bytes remain
        // unsent.
        if (blockLength == 0) {
            return offset;
        }

        int actualLength = blockLength;
        // Clamps the last block so the copy never reads past the end of the image.
        if (offset + blockLength > dataSize) {
            actualLength = dataSize - offset;
        }
        final byte[] buf = new byte[actualLength];
        System.arraycopy(data, offset, buf, 0, actualLength);

        device.write(buf);

        final byte[] ans = device.read();
        int nextBlockLength = nextBlockLength(ans);

        if (consumer != null) {
            consumer.onUploading(offset + actualLength, dataSize);
        }
        // Each further block adds one stack frame, since the loop is written as recursion.
        return transferBufByBlocks(data, offset + actualLength, nextBlockLength);
    }

    // First byte is the status, the next two hold the requested block length (little-endian)
    private int nextBlockLength(byte[] response) throws FirmwareUploadException {
        if (response[0] != 0) {
            throw new FirmwareUploadException(response[0]);
        }
        // Example: a reply of {0, 0x00, 0x02} gives 0x02 << 8 | 0x00 = 512 bytes.
        return (response[2] & 0xFF) << 8 | (response[1] & 0xFF);
    }

    private class VerifiedFirmware {
        final int firstTransferLength;
        final byte[] firmware;

        public VerifiedFirmware(int firstTransferLength, byte[] firmware) {
            this.firstTransferLength = firstTransferLength;
            this.firmware = firmware;
        }
    }
}

package by.peltelin.stub.fiscaltoken;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Stand-in for the token's bootloader, which takes a firmware image after command 166: from the
 * opening packet on, raw writes instead of U2FHID messages, each answered by a report {@code status | length[2] (LE)}
 * that asks for the next {@code length} bytes of the image; length 0 ends a pass. The opening
 * packet {@code FF FF FF 01 83 00 04 00 13 00 00} starts the checking pass; a second pass of the
 * same image writes it, and the token then runs the version the image carries.
 * <p>
 * Image layout (this stand-in's own): {@code "SKFW" | body size[4] | patch[2] | minor | major |
 * CRC-32 of the body[4] | body}, integers little-endian. A bad header answers ERR_HEADER (7), a bad
 * CRC ERR_CRC (0x0D), a written image that differs from the checked one ERR_CMP_FLASH (2).
 */
class SoftTokenBootloader {

	static final byte[] OPEN = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x01, (byte) 0x83, 0x00, 0x04, 0x00, 0x13, 0x00, 0x00};
	static final byte[] IMAGE_MAGIC = {'S', 'K', 'F', 'W'};
	static final int HEADER_LENGTH = 16;

	private static final int REPORT_LENGTH = 64;
	private static final int BLOCK_LENGTH = 1024;
	private static final int MAX_IMAGE_LENGTH = 1 << 20;
	private static final int ERR_CMP_FLASH = 0x02;
	private static final int ERR_HEADER = 0x07;
	private static final int ERR_CRC = 0x0D;

	private final SoftToken token;
	private boolean opened;
	private byte[] checked;
	private ByteArrayOutputStream image;
	private long bodyLength;

	SoftTokenBootloader(SoftToken token) {
		this.token = token;
	}

	/**
	 * @return true for the opening packet and the writes of a transfer it began; other writes
	 *         are token messages
	 */
	boolean takes(byte[] data) {
		return opened || Arrays.equals(OPEN, data);
	}

	/**
	 * @return the report that answers the written bytes
	 */
	byte[] receive(byte[] data) {
		if (!opened) {
			if (!Arrays.equals(OPEN, data)) {
				return report(ERR_HEADER, 0);
			}
			opened = true;
			image = new ByteArrayOutputStream();
			return report(0, HEADER_LENGTH);
		}
		if (image == null) {
			image = new ByteArrayOutputStream();
		}
		image.write(data, 0, data.length);
		if (image.size() == HEADER_LENGTH) {
			byte[] header = image.toByteArray();
			bodyLength = le(header, 4, 4);
			if (!Arrays.equals(IMAGE_MAGIC, Arrays.copyOf(header, 4)) || bodyLength == 0 || bodyLength > MAX_IMAGE_LENGTH) {
				return fail(ERR_HEADER);
			}
		}
		long left = HEADER_LENGTH + bodyLength - image.size();
		if (left > 0) {
			return report(0, (int) Math.min(BLOCK_LENGTH, left));
		}
		return endOfPass(image.toByteArray());
	}

	private byte[] endOfPass(byte[] received) {
		image = null;
		CRC32 crc = new CRC32();
		crc.update(received, HEADER_LENGTH, received.length - HEADER_LENGTH);
		if (crc.getValue() != le(received, 12, 4)) {
			return fail(ERR_CRC);
		}
		if (checked == null) {
			checked = received;
			return report(0, 0);
		}
		if (!Arrays.equals(checked, received)) {
			return fail(ERR_CMP_FLASH);
		}
		token.flashed((int) le(received, 8, 2), received[10] & 0xFF, received[11] & 0xFF);
		return report(0, 0);
	}

	/** A failed transfer leaves the bootloader waiting for a new opening packet. */
	private byte[] fail(int status) {
		opened = false;
		checked = null;
		image = null;
		return report(status, 0);
	}

	private static byte[] report(int status, int length) {
		byte[] report = new byte[REPORT_LENGTH];
		report[0] = (byte) status;
		report[1] = (byte) length;
		report[2] = (byte) (length >> 8);
		return report;
	}

	private static long le(byte[] data, int offset, int length) {
		long value = 0;
		for (int i = length - 1; i >= 0; i--) {
			value = (value << 8) | (data[offset + i] & 0xFF);
		}
		return value;
	}
}

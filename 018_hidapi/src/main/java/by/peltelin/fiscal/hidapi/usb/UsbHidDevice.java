package by.peltelin.fiscal.hidapi.usb;

import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.shared.HidDevice;
import by.peltelin.fiscal.hidapi.shared.HidDeviceInfo;

import java.io.IOException;
import java.util.Arrays;

/**
 * One opened hid4java device. A buffer of several 64-byte packets goes out as that many reports
 * (report id 0), and a multi-packet read is filled report by report. A timeout of 0 means
 * "wait until a report comes".
 */
class UsbHidDevice extends HidDevice {

	private static final int REPORT_LEN = 64;
	private static final byte REPORT_ID = 0;
	private static final int DEFAULT_TIMEOUT = 5000;

	private final org.hid4java.HidDevice device;
	private final HidDeviceInfo hidDeviceInfo;
	private int timeout = DEFAULT_TIMEOUT;

	UsbHidDevice(org.hid4java.HidDevice device, HidDeviceInfo hidDeviceInfo) {
		this.device = device;
		this.hidDeviceInfo = hidDeviceInfo;
	}

	@Override
	public int write(byte[] b) throws IOException, DeviceNotConnectedException {
		return write(b, timeout);
	}

	/**
	 * hidapi writes block until the report is sent, so the timeout is not used here.
	 */
	@Override
	public int write(byte[] b, int timeout) throws IOException, DeviceNotConnectedException {
		checkOpened();
		int written = 0;
		for (int pos = 0; pos < b.length; pos += REPORT_LEN) {
			byte[] report = Arrays.copyOfRange(b, pos, pos + REPORT_LEN);
			if (device.write(report, REPORT_LEN, REPORT_ID) < 0) {
				throw new DeviceNotConnectedException("Write failed: " + device.getLastErrorMessage());
			}
			written += Math.min(REPORT_LEN, b.length - pos);
		}
		return written;
	}

	@Override
	public void close() {
		device.close();
	}

	@Override
	public byte[] read() throws IOException, DeviceNotConnectedException {
		return read(timeout);
	}

	/**
	 * One report; an empty array when none came within the timeout.
	 */
	@Override
	public byte[] read(int timeout) throws IOException, DeviceNotConnectedException {
		checkOpened();
		byte[] report = new byte[REPORT_LEN];
		int read = device.read(report, timeout == 0 ? -1 : timeout);
		if (read < 0) {
			throw new DeviceNotConnectedException("Read failed: " + device.getLastErrorMessage());
		}
		return Arrays.copyOf(report, read);
	}

	@Override
	public int read(byte[] b, int offset, int len) throws IOException, DeviceNotConnectedException {
		return read(b, offset, len, timeout);
	}

	/**
	 * Reads reports until len bytes are filled or a report does not come in time, and returns the
	 * count filled.
	 */
	@Override
	public int read(byte[] b, int offset, int len, int timeout) throws IOException, DeviceNotConnectedException {
		int filled = 0;
		while (filled < len) {
			byte[] report = read(timeout);
			if (report.length == 0) {
				break;
			}
			int length = Math.min(report.length, len - filled);
			System.arraycopy(report, 0, b, offset + filled, length);
			filled += length;
		}
		return filled;
	}

	@Override
	public HidDeviceInfo getHidDeviceInfo() {
		return hidDeviceInfo;
	}

	@Override
	public int getTimeout() {
		return timeout;
	}

	@Override
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	private void checkOpened() throws DeviceNotConnectedException {
		if (device.isClosed()) {
			throw new DeviceNotConnectedException("Device " + hidDeviceInfo.getPath() + " is closed");
		}
	}

}

/*
 * Abstract contract for a HID connection. Writes and reads come in overloads with and without an
 * explicit timeout, beside a settable timeout value. Reads can either return a fresh array or fill
 * a caller's buffer region and return a count; the class also exposes device info and close.
 */
package by.peltelin.fiscal.hidapi.shared;

import java.io.IOException;

public abstract class HidDevice {

	public abstract int write(byte[] b) throws IOException, DeviceNotConnectedException;

	public abstract int write(byte[] b, int timeout) throws IOException, DeviceNotConnectedException;

	public abstract  void close();

	public abstract byte[] read() throws IOException, DeviceNotConnectedException;

	public abstract byte[] read(int timeout) throws IOException, DeviceNotConnectedException;

	public abstract int read(byte[] b, int offset, int len) throws IOException, DeviceNotConnectedException;

	public abstract int read(byte[] b, int offset, int len, int timeout) throws IOException, DeviceNotConnectedException;

	public abstract HidDeviceInfo getHidDeviceInfo();

	public abstract int getTimeout();

	public abstract void setTimeout(int timeout);

}

package by.peltelin.fiscal.hidapi.shared;

import java.io.IOException;
import java.util.List;

/**
 * Source of HID devices: lists what is attached and opens one of the listed devices.
 */
public abstract class Backend {

	public abstract List<HidDeviceInfo> enumerateDevices();

	public abstract HidDevice openDevice(HidDeviceInfo hidDeviceInfo) throws IOException;

}

/*
 * Sets up a hid4java service with auto start, automatic data read and scanning turned off. It
 * reports the attached devices as HidDeviceInfo records and opens one again by matching its path.
 * Listing and opening each ask hid4java for the devices attached at that moment, so a device
 * unplugged after listing fails to open.
 */
package by.peltelin.fiscal.hidapi.usb;

import by.peltelin.fiscal.hidapi.shared.Backend;
import by.peltelin.fiscal.hidapi.shared.HidDevice;
import by.peltelin.fiscal.hidapi.shared.HidDeviceInfo;
import org.hid4java.HidManager;
import org.hid4java.HidServices;
import org.hid4java.HidServicesSpecification;
import org.hid4java.ScanMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * USB HID devices of this machine through hid4java (native hidapi). No background scan or read
 * thread runs: devices are listed on request and read only when asked.
 */
public class UsbHidBackend extends Backend {

	private final HidServices hidServices;

	public UsbHidBackend() {
		HidServicesSpecification specification = new HidServicesSpecification();
		specification.setAutoStart(false);
		specification.setAutoDataRead(false);
		specification.setScanMode(ScanMode.NO_SCAN);
		hidServices = HidManager.getHidServices(specification);
	}

	@Override
	public List<HidDeviceInfo> enumerateDevices() {
		List<HidDeviceInfo> devices = new ArrayList<HidDeviceInfo>();
		for (org.hid4java.HidDevice device : hidServices.getAttachedHidDevices()) {
			devices.add(new HidDeviceInfo(device.getPath(), device.getVendorId(), device.getProductId(),
					device.getSerialNumber(), device.getManufacturer(), device.getProduct()));
		}
		return devices;
	}

	@Override
	public HidDevice openDevice(HidDeviceInfo hidDeviceInfo) throws IOException {
		for (org.hid4java.HidDevice device : hidServices.getAttachedHidDevices()) {
			// Only the path is compared; the vendor id, product id and serial number in the info
			// are not checked.
			if (device.getPath().equals(hidDeviceInfo.getPath())) {
				if (!device.open()) {
					// A false result from open is reported together with hid4java's last error
					// text.
					throw new IOException("Can't open device " + hidDeviceInfo.getPath() + ": " + device.getLastErrorMessage());
				}
				return new UsbHidDevice(device, hidDeviceInfo);
			}
		}
		// Reached when no attached device has this path, for example after the device was
		// unplugged.
		throw new IOException("Device " + hidDeviceInfo.getPath() + " is not attached");
	}

}

package by.peltelin.stub.fiscaltoken;

import by.peltelin.fiscal.hidapi.shared.Backend;
import by.peltelin.fiscal.hidapi.shared.HidDevice;
import by.peltelin.fiscal.hidapi.shared.HidDeviceInfo;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the USB HID backend with a fiscal token plugged in (the token device cannot be had
 * here). It lists one software token (VID 0x28A1, PID 0x0A01) whose state lives as long as this
 * backend. Chosen with -Dhidapi.backend=by.peltelin.stub.fiscaltoken.SoftTokenBackend; the token
 * reads its settings from system properties "softtoken.*" (see SoftToken).
 */
public class SoftTokenBackend extends Backend {

	static final int VENDOR_ID = 0x28A1;
	static final int PRODUCT_ID = 0x0A01;

	private final SoftToken token;
	private final HidDeviceInfo info;

	public SoftTokenBackend() {
		this(System.getProperties());
	}

	public SoftTokenBackend(Properties settings) {
		token = new SoftToken(settings);
		info = new HidDeviceInfo("softtoken:" + token.getSerial(), VENDOR_ID, PRODUCT_ID,
				token.getSerial(), "Stand-in", "Software fiscal token");
	}

	@Override
	public List<HidDeviceInfo> enumerateDevices() {
		return Collections.singletonList(info);
	}

	@Override
	public HidDevice openDevice(HidDeviceInfo hidDeviceInfo) throws IOException {
		if (!info.getPath().equals(hidDeviceInfo.getPath())) {
			throw new IOException("Device " + hidDeviceInfo.getPath() + " is not attached");
		}
		return new SoftTokenHidDevice(token, info);
	}

}

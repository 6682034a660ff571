package by.peltelin.fiscal.hidapi.shared;

/**
 * HID descriptor data of one device as enumerated by a Backend. The path is what the backend
 * needs to open the device again.
 */
public class HidDeviceInfo {

	private final String path;
	private final int vendorId;
	private final int productId;
	private final String serialNumberString;
	private final String manufacturerString;
	private final String productString;

	public HidDeviceInfo(String path, int vendorId, int productId, String serialNumberString,
			String manufacturerString, String productString) {
		this.path = path;
		this.vendorId = vendorId;
		this.productId = productId;
		this.serialNumberString = serialNumberString;
		this.manufacturerString = manufacturerString;
		this.productString = productString;
	}

	public String getPath() {
		return path;
	}

	public int getVendorId() {
		return vendorId;
	}

	public int getProductId() {
		return productId;
	}

	public String getSerialNumberString() {
		return serialNumberString;
	}

	public String getManufacturerString() {
		return manufacturerString;
	}

	public String getProductString() {
		return productString;
	}

}

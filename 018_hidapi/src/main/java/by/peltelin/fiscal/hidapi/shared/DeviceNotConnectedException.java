package by.peltelin.fiscal.hidapi.shared;

/**
 * The device was unplugged or its handle is no longer usable. Kept apart from IOException so
 * callers can tell an unplugged token from a failed exchange.
 */
public class DeviceNotConnectedException extends Exception {

	private static final long serialVersionUID = 1L;

	public DeviceNotConnectedException(String message) {
		super(message);
	}

}

package by.peltelin.fiscal.hidapi.usb;

import by.peltelin.fiscal.hidapi.shared.Backend;
import by.peltelin.fiscal.hidapi.shared.BackendFactory;

/**
 * Creates the USB HID backend, or the Backend class named by the system property
 * "hidapi.backend" (public no-argument constructor), e.g. a software token.
 */
public class UsbBackendFactory implements BackendFactory {

	public static final String BACKEND_PROPERTY = "hidapi.backend";

	@Override
	public Backend createBackend() {
		String backendClass = System.getProperty(BACKEND_PROPERTY);
		if (backendClass == null || backendClass.isEmpty()) {
			return new UsbHidBackend();
		}
		try {
			return (Backend) Class.forName(backendClass).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new IllegalStateException("Can't create backend " + backendClass, e);
		}
	}

}

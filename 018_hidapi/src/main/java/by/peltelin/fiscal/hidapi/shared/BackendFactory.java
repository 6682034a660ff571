/*
 * Creates the Backend through which HID devices are listed and opened.
 */
package by.peltelin.fiscal.hidapi.shared;

public interface BackendFactory {

	Backend createBackend();

}

/*
 * Exposes a read/write flag saying whether zero-length packets are required.
 */
package by.peltelin.fiscal.hidapi.usb;

public interface ZeroLengthPacketConfigurable {

	boolean isZeroLengthPacketRequired();

	void setZeroLengthPacketRequired(boolean isZeroLengthPacketRequired);

}

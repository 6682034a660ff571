package by.peltelin.fiscal.hidapi.token;

import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;

import java.io.IOException;

/**
 * One request and its reply. Without a timeout the device's current timeout applies.
 */
public interface IPacketSender<P extends IPacket> {

	byte[] send(P packet) throws IOException, DeviceNotConnectedException, FiscalTokenException;

	byte[] send(P packet, int timeout) throws IOException, DeviceNotConnectedException, FiscalTokenException;

}

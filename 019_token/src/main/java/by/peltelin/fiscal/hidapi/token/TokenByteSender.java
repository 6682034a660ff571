/*
 * Wraps another BytePacket sender and strips a two-byte header from every reply, turning a nonzero
 * status byte into FiscalTokenException before any payload reaches the caller.
 */
package by.peltelin.fiscal.hidapi.token;

import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;

import java.io.IOException;

class TokenByteSender implements IPacketSender<BytePacket> {
	
	private static final int AV_PACKET_SIZE = 2;
	
	private final IPacketSender<BytePacket> packetSender;
	
	public TokenByteSender(IPacketSender<BytePacket> top) {
		this.packetSender = top;
	}

	@Override
	public byte[] send(BytePacket p) throws IOException, DeviceNotConnectedException, FiscalTokenException {
		byte[] read = packetSender.send(p);
		return readResponse(read);
	}

	@Override
	public byte[] send(BytePacket p, int timeout) throws IOException, DeviceNotConnectedException, FiscalTokenException {
		byte[] read = packetSender.send(p, timeout);
		return readResponse(read);
	}

	/**
	 * Byte 1 of the reply is the status and the payload starts at byte 2. For example, a 5-byte
	 * reply with read[1] == 0 yields a 3-byte payload copied from bytes 2 to 4. A reply shorter
	 * than 2 bytes fails with IOException before read[1] is read. The byte is sign-extended, so
	 * 0xFF becomes status -1.
	 */
	private byte[] readResponse(byte[] read) throws IOException, FiscalTokenException {
		if (read.length < AV_PACKET_SIZE) {
			throw new IOException("Invalid response length");
		}
		int status = read[1];
		if (status != 0) {
			throw new FiscalTokenException(status);
		}
		byte[] payload = new byte[read.length - AV_PACKET_SIZE];
		System.arraycopy(read, AV_PACKET_SIZE, payload, 0, payload.length);
		return payload;
	}

}

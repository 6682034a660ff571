package by.peltelin.fiscal.hidapi.token;

import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.shared.HidDevice;
import by.peltelin.fiscal.hidapi.u2f.U2FCommunicator;

import java.io.IOException;

/**
 * Sends raw byte packets to the HID device through a U2FCommunicator under one command code, which
 * is cmdToken unless another is given. It then reads the reply for that same command. The
 * communicator is created on the first send and reused for every later one.
 */
class U2FSender implements IPacketSender<BytePacket> {
	
	public final static int cmdPing = 0x81;
	public final static int cmdToken = 0xC0;
	
	private static final int DEFAULT_CHANNEL = 256;
	
	private final HidDevice device;
	private final int command;
	private U2FCommunicator u2f;
	
	public U2FSender(HidDevice device) {
		this(device, cmdToken);
	}
	
	public U2FSender(HidDevice device, int command) {
		this.device = device;
		this.command = command;
	}
	
	/**
	 * Always returns the fixed channel 256; nothing here asks the device for a channel.
	 */
	private int enrollChannel() {
		return DEFAULT_CHANNEL;
	}
	
	/**
	 * Created once and kept in the field, so every later send uses the same communicator and
	 * channel.
	 */
	private U2FCommunicator getU2f() {
		if (u2f == null) {
			u2f = new U2FCommunicator(enrollChannel(), device);
		}
		return u2f;
	}

	@Override
	public byte[] send(BytePacket p) throws IOException, DeviceNotConnectedException {
		U2FCommunicator u2f = getU2f();
		writeAndCheck(u2f, command, p.getArray());
		return u2f.read(command);
	}
	
	/**
	 * A negative write count becomes an IOException, so no read is attempted after a failed write.
	 * Any non-negative count passes, even one smaller than the packet length.
	 */
	private int writeAndCheck(U2FCommunicator communicator, int command, byte[] packet) throws IOException, DeviceNotConnectedException {
        int written = communicator.write(command, packet);
        if ( written < 0 ) {
        	throw new IOException("Error sending data to the device");
        }
        return written;
    }

	/**
	 * Same write-then-read sequence as send(BytePacket), with the timeout passed to both the write
	 * and the read.
	 */
	@Override
	public byte[] send(BytePacket packet, int timeout) throws IOException, DeviceNotConnectedException, FiscalTokenException {
		U2FCommunicator u2f = getU2f();
		writeAndCheck(u2f, command, packet.getArray(), timeout);
		return u2f.read(command, timeout);
	}

	private int writeAndCheck(U2FCommunicator communicator, int command, byte[] packet, int timeout) throws IOException,
			DeviceNotConnectedException {
		int written = communicator.write(command, packet, timeout);
		if ( written < 0 ) {
        	throw new IOException("Error sending data to the device");
        }
        return written;
	}

}

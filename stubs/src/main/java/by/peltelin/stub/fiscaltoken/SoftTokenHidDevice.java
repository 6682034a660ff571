/*
 * Imitates an opened token HID device in memory: each write is parsed and answered before it
 * returns, and the answers wait in a queue until they are read, so no call ever waits for the
 * device.
 */
package by.peltelin.stub.fiscaltoken;

import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.shared.HidDevice;
import by.peltelin.fiscal.hidapi.shared.HidDeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for an opened token HID device: takes 64-byte U2FHID packets, joins them into
 * messages and queues the framed answers for reading. Channel 0x100 only; PING (0x81) is echoed,
 * the vendor command 0xC0 goes to the token, anything else gets an ERROR (0xBF) packet. The token
 * answers at once, so a read with nothing queued is a timeout (empty report).
 */
class SoftTokenHidDevice extends HidDevice {

	private static final int PACKET_LEN = 64;
	private static final int CHANNEL = 0x100;
	private static final int CMD_PING = 0x81;
	private static final int CMD_TOKEN = 0xC0;
	private static final int CMD_ERROR = 0xBF;
	private static final int ERR_INVALID_CMD = 0x01;
	private static final int ERR_INVALID_SEQ = 0x04;
	private static final int ERR_INVALID_CHANNEL = 0x0B;

	private final SoftToken token;
	private final HidDeviceInfo info;
	private final Deque<byte[]> packets = new ArrayDeque<byte[]>();
	private int timeout = 1000;
	private boolean closed;

	private int channel;
	private int command;
	private int length;
	private int sequence;
	private ByteArrayOutputStream message;

	SoftTokenHidDevice(SoftToken token, HidDeviceInfo info) {
		this.token = token;
		this.info = info;
	}

	@Override
	public int write(byte[] b) throws IOException, DeviceNotConnectedException {
		return write(b, timeout);
	}

	@Override
	public int write(byte[] b, int timeout) throws IOException, DeviceNotConnectedException {
		// The timeout argument is ignored here, since the written bytes are handled at once.
		checkConnected();
		SoftTokenBootloader bootloader = token.getBootloader();
		if (bootloader != null && bootloader.takes(b)) {
			packets.add(bootloader.receive(b));
			return b.length;
		}
		if (b.length == 0 || b.length % PACKET_LEN != 0) {
			throw new IOException("Report length " + b.length + " is not a multiple of " + PACKET_LEN);
		}
		for (int pos = 0; pos < b.length; pos += PACKET_LEN) {
			receive(b, pos);
		}
		return b.length;
	}

	private void receive(byte[] b, int pos) {
		int cid = ((b[pos] & 0xFF) << 24) | ((b[pos + 1] & 0xFF) << 16) | ((b[pos + 2] & 0xFF) << 8) | (b[pos + 3] & 0xFF);
		int cmdOrSeq = b[pos + 4] & 0xFF;
		if ((cmdOrSeq & 0x80) != 0) {
			channel = cid;
			command = cmdOrSeq;
			length = ((b[pos + 5] & 0xFF) << 8) | (b[pos + 6] & 0xFF);
			sequence = 0;
			message = new ByteArrayOutputStream();
			message.write(b, pos + 7, Math.min(length, PACKET_LEN - 7));
		} else {
			if (message == null || cid != channel || cmdOrSeq != sequence) {
				message = null;
				answer(cid, CMD_ERROR, new byte[]{ERR_INVALID_SEQ});
				return;
			}
			sequence++;
			message.write(b, pos + 5, Math.min(length - message.size(), PACKET_LEN - 5));
		}
		if (message.size() == length) {
			byte[] data = message.toByteArray();
			message = null;
			dispatch(data);
		}
	}

	private void dispatch(byte[] data) {
		if (channel != CHANNEL) {
			answer(channel, CMD_ERROR, new byte[]{ERR_INVALID_CHANNEL});
		} else if (command == CMD_PING) {
			answer(channel, CMD_PING, data);
		} else if (command == CMD_TOKEN) {
			answer(channel, CMD_TOKEN, token.process(data));
		} else {
			answer(channel, CMD_ERROR, new byte[]{ERR_INVALID_CMD});
		}
	}

	private void answer(int cid, int cmd, byte[] data) {
		int pos = 0;
		int seq = 0;
		do {
			byte[] packet = new byte[PACKET_LEN];
			packet[0] = (byte) (cid >>> 24);
			packet[1] = (byte) (cid >>> 16);
			packet[2] = (byte) (cid >>> 8);
			packet[3] = (byte) cid;
			int header;
			if (pos == 0) {
				packet[4] = (byte) cmd;
				packet[5] = (byte) (data.length >> 8);
				packet[6] = (byte) data.length;
				header = 7;
			} else {
				packet[4] = (byte) seq++;
				header = 5;
			}
			int chunk = Math.min(data.length - pos, PACKET_LEN - header);
			System.arraycopy(data, pos, packet, header, chunk);
			pos += chunk;
			packets.add(packet);
		} while (pos < data.length);
	}

	@Override
	public void close() {
		// Closing only sets the flag: later reads and writes throw DeviceNotConnectedException,
		// and answers still queued are kept.
		closed = true;
	}

	@Override
	public byte[] read() throws IOException, DeviceNotConnectedException {
		return read(timeout);
	}

	@Override
	public byte[] read(int timeout) throws IOException, DeviceNotConnectedException {
		// The timeout argument is ignored: nothing is waited for, and an empty queue gives an
		// empty report at once.
		checkConnected();
		byte[] packet = packets.poll();
		return packet != null ? packet : new byte[0];
	}

	@Override
	public int read(byte[] b, int offset, int len) throws IOException, DeviceNotConnectedException {
		return read(b, offset, len, timeout);
	}

	@Override
	public int read(byte[] b, int offset, int len, int timeout) throws IOException, DeviceNotConnectedException {
		int filled = 0;
		while (filled < len && !packets.isEmpty()) {
			byte[] packet = read(timeout);
			int chunk = Math.min(packet.length, len - filled);
			System.arraycopy(packet, 0, b, offset + filled, chunk);
			filled += chunk;
		}
		return filled;
	}

	@Override
	public HidDeviceInfo getHidDeviceInfo() {
		return info;
	}

	@Override
	public int getTimeout() {
		return timeout;
	}

	@Override
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	private void checkConnected() throws DeviceNotConnectedException {
		if (closed) {
			throw new DeviceNotConnectedException("Device " + info.getPath() + " is closed");
		}
	}

}

/*
 * Base for token sessions that frames each TokenPacket as a version byte, a command byte, the
 * session id and the encrypted content. It sends the frame through a BytePacket sender and
 * decrypts the reply. Subclasses supply the session id, the cipher and the open and authorized
 * state. Both send methods call open first when the session is not open, so callers can send
 * without opening it themselves.
 */
package by.peltelin.fiscal.hidapi.token;

import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

abstract class TokenSession implements ITokenSession  {
	
	private final IPacketSender<BytePacket> packetSender;
	
	public TokenSession(IPacketSender<BytePacket> packetSender) {
		this.packetSender = packetSender;
	}

	/**
	 * Read by send right after any needed open, so a subclass must have it available once open
	 * returns.
	 */
	protected abstract byte[] getSid();
	
	protected abstract byte[] encrypt(byte[] data);
	protected abstract byte[] decrypt(byte[] data) throws FiscalTokenException;
	
	@Override
	public byte[] send(TokenPacket packet) throws IOException, DeviceNotConnectedException, FiscalTokenException {
		if (!isOpened()) {
			open();
		}
		return execute(getSid(), packet);
	}
	
	@Override
	public byte[] send(TokenPacket packet, int timeout) throws IOException, DeviceNotConnectedException, FiscalTokenException {
		if (!isOpened()) {
			open();
		}
		return execute(getSid(), packet, timeout);
	}
	
	protected byte[] execute(byte[] sid, TokenPacket tokenPacket) throws IOException, DeviceNotConnectedException, FiscalTokenException {
		byte[] request = prepareRequest(sid, tokenPacket);
		return decrypt(packetSender.send(new BytePacket(request)));
	}
	
	protected byte[] execute(byte[] sid, TokenPacket tokenPacket, int timeout) throws IOException, DeviceNotConnectedException, FiscalTokenException {
		byte[] request = prepareRequest(sid, tokenPacket);
		return decrypt(packetSender.send(new BytePacket(request), timeout));
	}
	
	/**
	 * Layout example: version 1, command 5 and a 4-byte sid give a 6-byte header, followed by
	 * however many bytes encrypt returns. write(int) keeps only the low 8 bits of version and
	 * command.
	 */
	private byte[] prepareRequest(byte[] sid, TokenPacket tokenPacket) throws IOException {
		
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		
		buff.write(tokenPacket.getVersion());
		buff.write(tokenPacket.getCommand());
		buff.write(sid);
		
		// Packets without content skip encrypt entirely, so the request ends after the sid.
		if (tokenPacket.hasContent()) {
			buff.write(encrypt(tokenPacket.getContent()));
		}
		
		return buff.toByteArray();
	}
	
	
	/**
	 * Each byte becomes two hex digits. For a byte argument, %02x treats negative values as
	 * unsigned, so -1 prints as ff and then FF after upper-casing.
	 */
	private String toHex(byte[] id) {
		StringBuilder sb = new StringBuilder(id.length * 2);
        for (byte b : id)
            sb.append(String.format("%02x", b));
        return sb.toString().toUpperCase();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TokenSession [");
		// The sid part is left out when getSid returns null, while the opened and authorized flags
		// are always printed.
		if (getSid() != null) {
			builder.append("sid=").append(toHex(getSid())).append(", ");
		}
		builder.append("opened=").append(isOpened());
		builder.append(", authorized=").append(isAuthorized());
		builder.append("]");
		return builder.toString();
	}

}

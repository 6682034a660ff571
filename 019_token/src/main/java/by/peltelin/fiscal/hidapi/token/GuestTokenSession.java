package by.peltelin.fiscal.hidapi.token;

import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;

import java.io.IOException;

/**
 * Session without login: the device gives it a sid on open, and content travels in clear.
 */
class GuestTokenSession extends TokenSession implements CommandConst {

	static final int SID_LENGTH = 4;

	/**
	 * Sid sent with the open request, before the device has given one.
	 */
	static final byte[] NO_SID = new byte[SID_LENGTH];

	private byte[] sid;

	public GuestTokenSession(IPacketSender<BytePacket> packetSender) {
		super(packetSender);
	}

	@Override
	public void open() throws IOException, DeviceNotConnectedException, FiscalTokenException {
		sid = openSession(this);
	}

	/**
	 * Sends the open command and returns the sid of the reply.
	 */
	static byte[] openSession(TokenSession session) throws IOException, DeviceNotConnectedException, FiscalTokenException {
		byte[] sid = session.execute(NO_SID, new TokenPacket.Builder()
				.setCommand(SESSION_OPEN)
				.build());
		if (sid.length != SID_LENGTH) {
			throw new IOException("Invalid session id length " + sid.length);
		}
		return sid;
	}

	@Override
	public void close() throws IOException, DeviceNotConnectedException, FiscalTokenException {
		if (sid == null) {
			return;
		}
		try {
			execute(sid, new TokenPacket.Builder()
					.setCommand(SESSION_CLOSE)
					.build());
		} finally {
			sid = null;
		}
	}

	@Override
	public void authorize(Authorizible context) {
		throw new UnsupportedOperationException("Guest session can't be authorized");
	}

	@Override
	public boolean isOpened() {
		return sid != null;
	}

	@Override
	public boolean isAuthorized() {
		return false;
	}

	@Override
	protected byte[] getSid() {
		return sid;
	}

	@Override
	protected byte[] encrypt(byte[] data) {
		return data;
	}

	@Override
	protected byte[] decrypt(byte[] data) {
		return data;
	}

}

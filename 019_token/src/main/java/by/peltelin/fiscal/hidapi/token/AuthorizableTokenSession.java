package by.peltelin.fiscal.hidapi.token;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.bake.IncorrectPinException;
import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscaltoken.crypto.SecCtxTerm;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * Session that logs in with a PIN (role 0) or PUK (role 1). The login messages travel in the
 * session's login command; once the secure context is established every content is wrapped and
 * every non-empty reply unwrapped. A token with a fixed session has one session of sid
 * {@link GuestTokenSession#NO_SID} that is never opened, and closing it logs out.
 */
class AuthorizableTokenSession extends TokenSession implements CommandConst {

	private final TokenFeature tokenFeature;
	private final SecureRandom random = new SecureRandom();

	private byte[] sid;
	private SecCtxTerm secCtx;

	public AuthorizableTokenSession(IPacketSender<BytePacket> packetSender, TokenFeature tokenFeature) {
		super(packetSender);
		this.tokenFeature = tokenFeature;
	}

	@Override
	public void open() throws IOException, DeviceNotConnectedException, FiscalTokenException {
		if (tokenFeature.hasFixedSession()) {
			sid = GuestTokenSession.NO_SID.clone();
		} else {
			sid = GuestTokenSession.openSession(this);
		}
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
			logout();
			sid = null;
		}
	}

	@Override
	public void authorize(Authorizible context) throws IOException, DeviceNotConnectedException, FiscalTokenException, IncorrectPinException, IllegalMesssageException {
		if (!isOpened()) {
			open();
		}
		logout();
		SecCtxTerm term = new SecCtxTerm();
		term.setRng((dst, off, len) -> {
			byte[] bytes = new byte[len];
			random.nextBytes(bytes);
			System.arraycopy(bytes, 0, dst, off, len);
		});
		term.setPass(context.getPinCode().getBytes());
		term.setUserId(context.getRole());
		try {
			byte[] message = term.initSecContext(new byte[0]);
			while (message != null) {
				byte[] answer = execute(sid, new TokenPacket.Builder()
						.setCommand(SESSION_LOGIN)
						.addContent(message)
						.build());
				message = term.initSecContext(answer);
			}
		} catch (FiscalTokenException e) {
			term.clean();
			if (e.isErrorFor(TokenError.AVQFR_INCORRECT_PIN.errorCode)) {
				throw new IncorrectPinException("Incorrect pin");
			}
			throw e;
		} catch (IncorrectPinException | IllegalMesssageException | IOException | DeviceNotConnectedException | RuntimeException e) {
			term.clean();
			throw e;
		}
		if (!term.isEstablished()) {
			term.clean();
			throw new IllegalMesssageException("Secure context is not established");
		}
		secCtx = term;
	}

	private void logout() {
		if (secCtx != null) {
			secCtx.clean();
			secCtx = null;
		}
	}

	@Override
	public boolean isOpened() {
		return sid != null;
	}

	@Override
	public boolean isAuthorized() {
		return secCtx != null && secCtx.isEstablished();
	}

	@Override
	protected byte[] getSid() {
		return sid;
	}

	@Override
	protected byte[] encrypt(byte[] data) {
		return isAuthorized() ? secCtx.wrap(data) : data;
	}

	/**
	 * Replies without data (status only) come unwrapped.
	 */
	@Override
	protected byte[] decrypt(byte[] data) {
		return isAuthorized() && data.length > 0 ? secCtx.unwrap(data) : data;
	}

}

/*
 * Builds sessions over one HidDevice. Every call creates a new U2FSender wrapped in a new
 * TokenByteSender, so sessions never share a sender or its cached U2FCommunicator.
 */
package by.peltelin.fiscal.hidapi.token;

import by.peltelin.fiscal.hidapi.shared.HidDevice;

public final class TokenSessionFactory implements ITokenSessionFactory {
	
	private final HidDevice device;
	
	public TokenSessionFactory(HidDevice device) {
		this.device = device;
	}

	@Override
	public ITokenSession getGuestSession() {
		return new GuestTokenSession(new TokenByteSender(new U2FSender(device)));
	}
	
	@Override
	public ITokenSession getAuthorizableSession(TokenFeature tokenFeature) {
		return new AuthorizableTokenSession(new TokenByteSender(new U2FSender(device)), tokenFeature);
	}

}

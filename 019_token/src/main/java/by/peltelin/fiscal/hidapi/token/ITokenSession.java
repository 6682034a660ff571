/*
 * Declares a session with a fiscal token that sends TokenPacket requests and returns reply bytes,
 * with explicit open, close and authorize steps and checks for the opened and authorized states.
 * The nested Authorizible class pairs the role number with the PIN string that authorize receives.
 */
package by.peltelin.fiscal.hidapi.token;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.bake.IncorrectPinException;
import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;

import java.io.IOException;

public interface ITokenSession extends IPacketSender<TokenPacket> {
	
	void open() throws IOException, DeviceNotConnectedException, FiscalTokenException;
	void close() throws IOException, DeviceNotConnectedException, FiscalTokenException;
	void authorize(Authorizible context) throws IOException, DeviceNotConnectedException, FiscalTokenException, IncorrectPinException, IllegalMesssageException;

	boolean isOpened();
	boolean isAuthorized();
	
	public static final class Authorizible {
		
		private final int role;
		private final String pinCode;
		
		public Authorizible(int role, String pinCode) {
			this.role = role;
			this.pinCode = pinCode;
		}

		public int getRole() {
			return role;
		}

		public String getPinCode() {
			return pinCode;
		}
		
	}

}

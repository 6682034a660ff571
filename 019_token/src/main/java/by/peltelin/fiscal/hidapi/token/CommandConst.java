package by.peltelin.fiscal.hidapi.token;

/**
 * Command codes and fixed values of the token frame that are not spelled out in HidFiscalToken.
 */
public interface CommandConst {

	/**
	 * Content of command 19 (fiscal identification check): the device answers with its
	 * identification data.
	 */
	int FIC = 0x01;

	/**
	 * Opens a session; the reply is the 4-byte session id.
	 */
	int SESSION_OPEN = 0x01;

	/**
	 * Closes the session named by the sid of the request. On the fixed session it only logs out.
	 */
	int SESSION_CLOSE = 0x02;

	/**
	 * Carries one login (PIN/PUK handshake) message; the reply is the device's next message.
	 */
	int SESSION_LOGIN = 0x03;

}

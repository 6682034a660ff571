package by.peltelin.crypto.pkcs11.provider.avtoken;

import by.peltelin.crypto.avtkncsp.Token;

import javax.security.auth.callback.PasswordCallback;

/**
 * This Callback is used to get password for opening token or
 * for signing data on token
 */
public class AvTokenCallback extends PasswordCallback {

	private static final long serialVersionUID = 6441303482760498783L;

	/**
	 * Keeps the token the password is for, so a handler can tell which device is asking.
	 */
	public AvTokenCallback(Token token, String prompt, boolean echoOn) {
		super(prompt, echoOn);
		this.token = token;
	}

	public Token getToken() {
		return token;
	}
	
	private Token token;
	
}

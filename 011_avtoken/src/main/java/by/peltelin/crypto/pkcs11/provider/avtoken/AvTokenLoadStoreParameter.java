package by.peltelin.crypto.pkcs11.provider.avtoken;

import by.peltelin.crypto.avtkncsp.Token;

import java.security.KeyStore;

/**
 * Represents or store configuration parameters for {@link AvTokenKeyStore}
 * 
 */
public class AvTokenLoadStoreParameter implements KeyStore.LoadStoreParameter {

	/**
	 * {@link KeyStore.LoadStoreParameter} for {@link AvTokenKeyStore} instance
	 * 
	 * @param token
	 *            PELTELIN token
	 * @param protectionParameter
	 *            protection callback (i.e. password protection)
	 */
	public AvTokenLoadStoreParameter(Token token, KeyStore.PasswordProtection protectionParameter) {
		// Both values are stored as given, with no null check.
		this.token = token;
		this.protectionParameter = protectionParameter;
	}

	public final Token getToken() {
		return token;
	}

	/**
	 * 
	 * @return token protection parameter (i.e. password)
	 */
	public KeyStore.ProtectionParameter getProtectionParameter() {
		return protectionParameter;
	}

	private Token token;
	private KeyStore.PasswordProtection protectionParameter;

}

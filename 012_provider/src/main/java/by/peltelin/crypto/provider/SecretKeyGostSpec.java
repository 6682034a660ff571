package by.peltelin.crypto.provider;

import java.security.spec.KeySpec;

/**
 * Raw GOST 28147-89 key value with its generation parameters.
 */
public class SecretKeyGostSpec implements KeySpec {

	private final byte[] value;

	private final KeyGenParameterSpec parameterSpec;

	private boolean tokenPersistent;

	public SecretKeyGostSpec(byte[] value, KeyGenParameterSpec parameterSpec) {
		this.value = value;
		this.parameterSpec = parameterSpec;
	}

	public byte[] getValue() {
		return value;
	}

	public KeyGenParameterSpec getParameterSpec() {
		return parameterSpec;
	}

	/**
	 * True when the key is to be stored on the token, false (default) for a session key.
	 */
	public boolean isTokenPersistent() {
		return tokenPersistent;
	}

	public void setTokenPersistent(boolean tokenPersistent) {
		this.tokenPersistent = tokenPersistent;
	}
}

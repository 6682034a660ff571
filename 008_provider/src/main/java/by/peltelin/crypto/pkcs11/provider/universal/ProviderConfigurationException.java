/*
 * A checked exception that only carries a message, a cause or both; each constructor passes them
 * straight to Exception, so callers must declare or catch it.
 */
package by.peltelin.crypto.pkcs11.provider.universal;

public class ProviderConfigurationException extends Exception {

	private static final long serialVersionUID = -8899517930874089405L;

	public ProviderConfigurationException() {
		super();
	}

	public ProviderConfigurationException(String message) {
		super(message);
	}

	public ProviderConfigurationException(Throwable cause) {
		super(cause);
	}
	
	public ProviderConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

}

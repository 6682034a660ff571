package by.peltelin.crypto.pkcs11.provider;

import java.lang.reflect.InvocationTargetException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;

/**
 * Installs the providers. A provider already installed under the same name is returned as it
 * is. The provider classes are looked up by name, so this package does not depend on the device
 * packages.
 */
public class ProviderFactory {

	private static final String AV_BIGN = "by.peltelin.crypto.pkcs11.provider.avbign.AvBignProvider";
	private static final String AV_HSM = "by.peltelin.crypto.pkcs11.provider.avhsm.AvHSMProvider";
	private static final String AV_TOKEN = "by.peltelin.crypto.pkcs11.provider.avtoken.AvTokenProvider";
	private static final String AV_UNIVERSAL = "by.peltelin.crypto.pkcs11.provider.universal.AvUniversalProvider";
	private static final String AV_FILE_TOKEN_KEY_STORE = "by.peltelin.crypto.pkcs11.provider.avbign.AvMemoryTokenKeyStore";

	private ProviderFactory() {
	}

	/**
	 * AvBign device provider for the given configuration file (provider "AvBign-" + file).
	 */
	public static PeltelinProvider addAvBignProvider(String configFile) {
		return add("AvBign-" + configFile, AV_BIGN, configFile);
	}

	/**
	 * AvHSM provider for the given configuration file (provider "AvHSM-" + file).
	 */
	public static PeltelinProvider addAvHSMProvider(String configFile) {
		return add("AvHSM-" + configFile, AV_HSM, configFile);
	}

	/**
	 * AvBign provider for the token the given file configures, which also serves that token as
	 * key store "AvFileToken" (the file is loaded into the key store and written back by store).
	 */
	public static PeltelinProvider addAvFileTokenProvider(String tokenFile) {
		PeltelinProvider provider = addAvBignProvider(tokenFile);
		provider.put("KeyStore.AvFileToken", AV_FILE_TOKEN_KEY_STORE);
		return provider;
	}

	public static PeltelinProvider addAvTokenProvider() {
		return add("AvToken", AV_TOKEN, null);
	}

	public static PeltelinProvider addAvUniversalProvider() {
		return add("AvUniversal", AV_UNIVERSAL, null);
	}

	private static synchronized PeltelinProvider add(String name, String className, String configFile) {
		Provider installed = Security.getProvider(name);
		if (installed instanceof PeltelinProvider) {
			return (PeltelinProvider) installed;
		}
		PeltelinProvider provider;
		try {
			Class<?> c = Class.forName(className);
			if (configFile == null) {
				provider = (PeltelinProvider) c.getConstructor().newInstance();
			} else {
				provider = (PeltelinProvider) c.getConstructor(String.class).newInstance(configFile);
			}
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			throw new ProviderException("Failed to create provider " + name, cause);
		} catch (ReflectiveOperationException e) {
			throw new ProviderException("Provider " + name + " is not available", e);
		}
		Security.addProvider(provider);
		return provider;
	}
}

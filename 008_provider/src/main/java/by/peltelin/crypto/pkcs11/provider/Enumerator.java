package by.peltelin.crypto.pkcs11.provider;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.util.Set;

/**
 * Lists the tokens of one device type that are attached, each with its key store. The type is an
 * "Enumerator" service of an installed provider (AvBign, AvHSM, AvToken).
 */
public class Enumerator {

	/**
	 * An attached token.
	 */
	public static abstract class Token {

		public abstract boolean isStorePasswordRequired();

		public abstract boolean isKeyPasswordRequired();

		public abstract String getSerialNumber();

		public abstract KeyStore getKeyStore() throws KeyStoreException;

		/**
		 * Loads the token's key store with the store password.
		 */
		public abstract void initKeyStore(char[] password) throws NoSuchAlgorithmException, CertificateException,
				KeyStoreException, IOException;
	}

	private final EnumeratorSpi spi;

	protected Enumerator(EnumeratorSpi spi) {
		this.spi = spi;
	}

	/**
	 * The enumerator of the first installed provider that registers the type.
	 */
	public static Enumerator getInstance(String type) throws NoSuchAlgorithmException {
		for (Provider provider : Security.getProviders()) {
			Provider.Service service = provider.getService("Enumerator", type);
			if (service != null) {
				return new Enumerator((EnumeratorSpi) service.newInstance(null));
			}
		}
		throw new NoSuchAlgorithmException("Enumerator " + type + " not found");
	}

	public Set<Token> enumerate() throws IOException {
		return spi.engineEnumerate();
	}
}

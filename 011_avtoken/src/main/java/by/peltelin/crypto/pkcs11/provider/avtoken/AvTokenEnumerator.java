/*
 * Lists the tokens reported by TokenLibrary.enumerate and wraps each one in a TokenImpl that can
 * open a KeyStore for it. A caller takes a TokenImpl from the set, calls initKeyStore with the key
 * password, then uses getKeyStore. The store is obtained by the "AvToken" type name, which
 * AvTokenProvider registers as a KeyStore service.
 */
package by.peltelin.crypto.pkcs11.provider.avtoken;

import by.peltelin.crypto.avtkncsp.InvalidTokenStateException;
import by.peltelin.crypto.avtkncsp.Token;
import by.peltelin.crypto.avtkncsp.TokenLibrary;
import by.peltelin.crypto.pkcs11.provider.Enumerator;
import by.peltelin.crypto.pkcs11.provider.EnumeratorSpi;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashSet;
import java.util.Set;

/**
 * This class used for enumerating avtoken from systems tokens
 */
public class AvTokenEnumerator extends EnumeratorSpi {

	/**
	 * Enumeration token for PELTELIN token
	 */
	public class TokenImpl extends Enumerator.Token {

		public TokenImpl(Token token) {
			this.token = token;
		}
		
		/**
		 * Opening the store needs no separate password; key access does, as the next method
		 * reports.
		 */
		@Override
		public boolean isStorePasswordRequired() {
		    return false;
        }

		@Override
		public boolean isKeyPasswordRequired() {
		    return true;
        }

		@Override
		public String getSerialNumber() {
		    return token.getSerialNumber();
        }

		@Override
		public KeyStore getKeyStore() throws KeyStoreException {
		    // The store is created lazily once per TokenImpl and cached, so initKeyStore and later
		    // getKeyStore calls act on the same instance.
		    if (keyStore == null) {
		        keyStore = KeyStore.getInstance("AvToken");
		    }

		    return keyStore;
        }

		@Override
		public void initKeyStore(char[] password) throws NoSuchAlgorithmException, CertificateException,
				KeyStoreException, IOException {
		    // The token and the password travel to the store's load through
		    // AvTokenLoadStoreParameter, wrapped in a PasswordProtection.
		    getKeyStore().load(new AvTokenLoadStoreParameter(token, new KeyStore.PasswordProtection(password)));
        }

		private Token token;
		private KeyStore keyStore;
	}

	@Override
	protected Set<Enumerator.Token> engineEnumerate() throws IOException {
		try {
            Token[] enumarate = TokenLibrary.enumerate();
            Set<Enumerator.Token> result = new HashSet<Enumerator.Token>();
			for (Token token : enumarate) {
			    result.add(new TokenImpl(token));
            }
            return result;
		} catch (InvalidTokenStateException e) {
			IOException ioe = new IOException("invalid device state");
			ioe.initCause(e);
			throw ioe;
		}
	}

}

/*
 * Drives TokenKeyStore through a minimal subclass over a virtual token. It covers loading with a
 * wrong or missing PIN, keeping a certificate entry on the token across store instances, deleting
 * that entry, and storing a secret key whose object lives on a second token. Stores are created
 * and loaded anew to show that entries are read from the token, not from one instance's memory.
 */
package by.peltelin.crypto.pkcs11.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class TokenKeyStoreTest {

	/**
	 * A Base64 DER X.509 certificate, decoded in the first test and set as a certificate entry.
	 */
	private static final String CERT = "MIIBQjCB6qADAgECAgkA4nsvjNBsKjowCgYIKoZIzj0EAwIwFTETMBEGA1UEAxMKVG9rZW4gVGVzdDAgFw0yNjEyMTcwNzUyMDVaGA8yMTI2MTEyMzA3NTIwNVowFTETMBEGA1UEAxMKVG9rZW4gVGVzdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABENUNUU4ZiRGmGXkFzYMjSElpjWu1hdaC88XqhqDyHivPz3Wql3FRZ2x+ukqksU7jRIm8e2UdEOfHVuTtEgjXfujITAfMB0GA1UdDgQWBBSa7CqgPxracacNlXNKnoVAYztVLDAKBggqhkjOPQQDAgNHADBEAiEA/zsL6HWsG1sHhZWNpYgxOB8BNo9I7XguX/6keCVrdbwCHz2GBVLRqgTv7oSDrhWYuOFxAsNGxMLIFZX0MzOa/7g=";

	/**
	 * The smallest key store over a token: it shows no private keys.
	 */
	static class CertificateStore extends TokenKeyStore {

		/**
		 * The policy asks for a store password and for a chain with key entries, and needs no
		 * streams or key password; the PKCS#11 access for the given token is set after super.
		 */
		CertificateStore(Pkcs11VirtualToken token) {
			super(null, new TokenKeyStorePolicy() {
				public boolean isStorePasswordRequired() { return true; }
				public boolean isOutputStreamRequired() { return false; }
				public boolean isKeyPasswordRequired() { return false; }
				public boolean isInputStreamRequired() { return false; }
				public boolean isChainRequiredForKeyEntry() { return true; }
				public char[] getSecurityOfficerPassword() { return "1234567890".toCharArray(); }
				public char[] getDefaultUserPassword() { return "12345678".toCharArray(); }
			});
			setPkcs11Common(new Pkcs11Common(token, true));
		}

		@Override
		protected PrivateKey createPrivateKey(long objectHandle, byte[] keyId, int keyType) throws PKCS11Exception,
				KeyStoreException {
			// Returning null for each private key object makes engineGetKey give null, which the
			// first test checks.
			return null;
		}
	}

	@Test
	void loadRefusesWrongPinAndKeepsCertificateEntriesOnTheToken() throws Exception {
		Pkcs11VirtualToken token = Pkcs11Factory.getInstance().registerVirtualToken("token-key-store-test", 1L,
				AvMemoryTokenKeyStoreConfig.getDefault().toInitParameter(), false);
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(CERT)));

		// A wrong PIN fails the load with an IOException whose cause is UnrecoverableKeyException.
		IOException wrong = assertThrows(IOException.class,
				() -> new CertificateStore(token).engineLoad(null, "00000000".toCharArray()));
		assertInstanceOf(UnrecoverableKeyException.class, wrong.getCause());
		// A null password also fails the load.
		assertThrows(IOException.class, () -> new CertificateStore(token).engineLoad(null, null));

		CertificateStore store = new CertificateStore(token);
		store.engineLoad(null, "12345678".toCharArray());
		store.engineSetCertificateEntry("root", cert);

		// A second instance, loaded afresh, sees the entry written by the first, so the entry was
		// stored on the token.
		CertificateStore reloaded = new CertificateStore(token);
		reloaded.engineLoad(null, "12345678".toCharArray());
		assertEquals(Collections.singletonList("root"), Collections.list(reloaded.engineAliases()));
		assertTrue(reloaded.engineIsCertificateEntry("root"));
		assertFalse(reloaded.engineIsKeyEntry("root"));
		assertEquals(cert, reloaded.engineGetCertificate("root"));
		assertEquals("root", reloaded.engineGetCertificateAlias(cert));
		// Certificate entries carry no key, so getKey gives null.
		assertNull(reloaded.engineGetKey("root", null));

		reloaded.engineDeleteEntry("root");
		assertFalse(reloaded.engineContainsAlias("root"));
		// The first instance also reports no entries after the deletion made through the other
		// one.
		assertEquals(0, store.engineSize());
	}

	@Test
	void storingASecretKeyOfAnotherTokenKeepsTheStoreOnItsOwnToken() throws Exception {
		Pkcs11VirtualToken token = Pkcs11Factory.getInstance().registerVirtualToken("token-key-store-slot-test", 1L,
				AvMemoryTokenKeyStoreConfig.getDefault().toInitParameter(), false);
		// Same module name, slot 2: the key's object is created on this second token.
		Pkcs11VirtualToken other = Pkcs11Factory.getInstance().registerVirtualToken("token-key-store-slot-test", 2L,
				AvMemoryTokenKeyStoreConfig.getDefault().toInitParameter(), false);
		other.login("12345678".toCharArray());
		SecretKeyGOST_28147_89 key = new SecretKeyGOST_28147_89(other.getVirtualSlotId(), new byte[] { 1 });
		Pkcs11Session session = other.getObjectSession();
		Pkcs11Tool.createObject(other.getPkcs11(), session, key.getCkTemplate()
				.append(PKCS11Constants.CKA_VALUE, new byte[32]).toCkAttributeArray());
		other.releaseSession(session);

		CertificateStore store = new CertificateStore(token);
		store.engineLoad(null, "12345678".toCharArray());
		// The key belongs to the other token's virtual slot; storing it must leave the store's
		// virtual slot unchanged.
		store.engineSetKeyEntry("secret", key, null, null);
		assertEquals(token.getVirtualSlotId(), store.getVirtualSlotId());
	}
}

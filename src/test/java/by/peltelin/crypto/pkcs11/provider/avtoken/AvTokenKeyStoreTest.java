package by.peltelin.crypto.pkcs11.provider.avtoken;

import by.peltelin.crypto.avtkncsp.TokenLibrary;
import by.peltelin.crypto.pkcs11.provider.DeviceKeyStores;
import by.peltelin.crypto.pkcs11.provider.PeltelinProvider;
import by.peltelin.crypto.pkcs11.provider.ProviderFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AvTokenKeyStoreTest {

	@Test
	void keyEntryInATokenContainer(@TempDir Path dir) throws Exception {
		Files.write(dir.resolve("AVT002.token"), "pin=12345678\n".getBytes());
		String saved = System.getProperty(TokenLibrary.DIR_PROPERTY);
		System.setProperty(TokenLibrary.DIR_PROPERTY, dir.toString());
		try {
			PeltelinProvider provider = ProviderFactory.addAvTokenProvider();
			char[] pin = "12345678".toCharArray();
			DeviceKeyStores.roundTrip(provider, () -> {
				KeyStore store = KeyStore.getInstance("AvToken", provider);
				store.load(null, pin);
				return store;
			}, "token-signer", pin, "00000000".toCharArray());
		} finally {
			if (saved == null) {
				System.clearProperty(TokenLibrary.DIR_PROPERTY);
			} else {
				System.setProperty(TokenLibrary.DIR_PROPERTY, saved);
			}
		}
	}
}

/*
 * Runs the shared key-entry round trip against the AvHSM provider set up from a SlotId=1 file,
 * after checking that a wrong password fails the load. A second test checks that closing a later
 * AvHSMProvider leaves getFirstInstance on the first.
 */
package by.peltelin.crypto.pkcs11.provider.avhsm;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import by.peltelin.crypto.pkcs11.provider.DeviceKeyStores;
import by.peltelin.crypto.pkcs11.provider.PeltelinProvider;
import by.peltelin.crypto.pkcs11.provider.ProviderFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AvHSMKeyStoreTest {

	@AfterAll
	static void removeProviders() {
		DeviceKeyStores.removeProviders();
	}

	@Test
	void keyEntryOnTheHsm(@TempDir Path dir) throws Exception {
		Path config = Files.write(dir.resolve("avhsm.cfg"), "SlotId=1\n".getBytes());
		PeltelinProvider provider = ProviderFactory.addAvHSMProvider(config.toString());
		// After logout the load has to log in itself, so the wrong password below makes it throw
		// IOException.
		provider.getVirtualToken().logout();
		assertThrows(IOException.class, () -> KeyStore.getInstance("AvHSM", provider)
				.load(new FileInputStream(config.toFile()), "00000000".toCharArray()));
		// The key password and the wrong key password are both null, so roundTrip skips the
		// wrong-key-password check.
		DeviceKeyStores.roundTrip(provider, () -> {
			KeyStore store = KeyStore.getInstance("AvHSM", provider);
			store.load(new FileInputStream(config.toFile()), "12345678".toCharArray());
			return store;
		}, "hsm-signer", null, null);
	}

	@Test
	void closingALaterProviderKeepsTheFirst(@TempDir Path dir) throws Exception {
		// getFirstInstance is read after the first construction and again after a second instance
		// is closed.
		new AvHSMProvider(Files.write(dir.resolve("first.cfg"), "SlotId=1\n".getBytes()).toString());
		AvHSMProvider first = AvHSMProvider.getFirstInstance();
		new AvHSMProvider(Files.write(dir.resolve("second.cfg"), "SlotId=1\n".getBytes()).toString()).close();
		assertSame(first, AvHSMProvider.getFirstInstance());
	}
}

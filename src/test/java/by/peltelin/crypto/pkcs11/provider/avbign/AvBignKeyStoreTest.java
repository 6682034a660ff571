/*
 * Runs the shared key-entry round trip against the AvBign provider and the AvFileToken provider,
 * each built from a file holding SlotId=1. Each store load reads that same file as its input
 * stream. A second test checks that an AvBignProvider closed later leaves the first instance
 * reported by getFirstInstance.
 */
package by.peltelin.crypto.pkcs11.provider.avbign;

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

class AvBignKeyStoreTest {

	@AfterAll
	static void removeProviders() {
		DeviceKeyStores.removeProviders();
	}

	@Test
	void keyEntriesOnTheDeviceAndTheFileToken(@TempDir Path dir) throws Exception {
		Path config = Files.write(dir.resolve("avbign.cfg"), "SlotId=1\n".getBytes());
		PeltelinProvider provider = ProviderFactory.addAvBignProvider(config.toString());
		// Logging out first makes the store load do the login, so the wrong password below fails
		// it with IOException.
		provider.getVirtualToken().logout();
		assertThrows(IOException.class, () -> KeyStore.getInstance("AvBign", provider)
				.load(new FileInputStream(config.toFile()), "00000000".toCharArray()));
		DeviceKeyStores.roundTrip(provider, () -> {
			KeyStore store = KeyStore.getInstance("AvBign", provider);
			store.load(new FileInputStream(config.toFile()), "12345678".toCharArray());
			return store;
		}, "avbign-signer", null, null);

		Path tokenFile = Files.write(dir.resolve("file.token"), "SlotId=1\n".getBytes());
		PeltelinProvider fileProvider = ProviderFactory.addAvFileTokenProvider(tokenFile.toString());
		fileProvider.getVirtualToken().logout();
		// No provider argument here: the type is looked up among the installed providers, which
		// addAvFileTokenProvider has just extended.
		assertThrows(IOException.class, () -> KeyStore.getInstance("AvFileToken")
				.load(new FileInputStream(tokenFile.toFile()), "00000000".toCharArray()));
		DeviceKeyStores.roundTrip(fileProvider, () -> {
			KeyStore store = KeyStore.getInstance("AvFileToken");
			store.load(new FileInputStream(tokenFile.toFile()), "12345678".toCharArray());
			return store;
		}, "file-signer", null, null);
	}

	@Test
	void closingALaterProviderKeepsTheFirst(@TempDir Path dir) throws Exception {
		// The first constructor call registers the instance that getFirstInstance reports; closing
		// the second must neither replace nor clear it.
		new AvBignProvider(Files.write(dir.resolve("first.cfg"), "SlotId=1\n".getBytes()).toString());
		AvBignProvider first = AvBignProvider.getFirstInstance();
		new AvBignProvider(Files.write(dir.resolve("second.cfg"), "SlotId=1\n".getBytes()).toString()).close();
		assertSame(first, AvBignProvider.getFirstInstance());
	}
}

/*
 * Installs all four providers with their configuration files under a temporary home directory. It
 * checks that each service of each provider names a class that Class.forName can load. user.home
 * and the token directory property are redirected only while the providers are created, and are
 * restored in the finally block.
 */
package by.peltelin.crypto.pkcs11.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import by.peltelin.crypto.avtkncsp.TokenLibrary;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Provider;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProviderFactoryTest {

	@AfterAll
	static void removeProviders() {
		DeviceKeyStores.removeProviders();
	}

	/**
	 * The four providers, set up as their own tests do, and every class their services name.
	 */
	@Test
	void everyRegisteredServiceNamesALoadableClass(@TempDir Path home) throws Exception {
		// The HSM configuration sits under .avhsm in the redirected home.
		Path hsmConfig = Files.createDirectories(home.resolve(".avhsm")).resolve("hsm.cfg");
		Files.write(hsmConfig, "SlotId=1\n".getBytes());
		Path bignConfig = Files.write(home.resolve("avbign.cfg"), "SlotId=1\n".getBytes());
		Files.write(home.resolve("AVT002.token"), "pin=12345678\n".getBytes());
		String savedHome = System.getProperty("user.home");
		String savedDir = System.getProperty(TokenLibrary.DIR_PROPERTY);
		System.setProperty("user.home", home.toString());
		System.setProperty(TokenLibrary.DIR_PROPERTY, home.toString());
		List<Provider> providers = new ArrayList<>();
		try {
			providers.add(ProviderFactory.addAvUniversalProvider());
			providers.add(ProviderFactory.addAvBignProvider(bignConfig.toString()));
			providers.add(ProviderFactory.addAvHSMProvider(hsmConfig.toString()));
			providers.add(ProviderFactory.addAvTokenProvider());
		} finally {
			System.setProperty("user.home", savedHome);
			if (savedDir == null) {
				System.clearProperty(TokenLibrary.DIR_PROPERTY);
			} else {
				System.setProperty(TokenLibrary.DIR_PROPERTY, savedDir);
			}
		}
		// Failures are collected instead of thrown at the first one, so a single run lists every
		// unloadable service as provider, type and algorithm.
		List<String> missing = new ArrayList<>();
		for (Provider provider : providers) {
			for (Provider.Service service : provider.getServices()) {
				try {
					Class.forName(service.getClassName());
				} catch (ClassNotFoundException e) {
					missing.add(provider.getName() + ": " + service.getType() + "." + service.getAlgorithm());
				}
			}
		}
		// Comparing with an empty list prints the whole missing list on failure.
		assertEquals(List.of(), missing);
	}
}

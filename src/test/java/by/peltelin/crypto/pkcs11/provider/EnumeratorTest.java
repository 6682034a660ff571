package by.peltelin.crypto.pkcs11.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.peltelin.crypto.avtkncsp.TokenLibrary;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnumeratorTest {

	@Test
	void enumeratorsHandOutLoadedKeyStoresOfTheAttachedTokens(@TempDir Path dir) throws Exception {
		ProviderFactory.addAvBignProvider(Files.write(dir.resolve("avbign.cfg"), "SlotId=1\n".getBytes()).toString());
		ProviderFactory.addAvHSMProvider(Files.write(dir.resolve("avhsm.cfg"), "SlotId=1\n".getBytes()).toString());
		ProviderFactory.addAvTokenProvider();
		Files.write(dir.resolve("AVT001.token"), "name=AvPass\n".getBytes());
		String saved = System.getProperty(TokenLibrary.DIR_PROPERTY);
		System.setProperty(TokenLibrary.DIR_PROPERTY, dir.toString());
		try {
			for (String type : new String[] { "AvBign", "AvHSM", "AvToken" }) {
				Set<Enumerator.Token> tokens = Enumerator.getInstance(type).enumerate();
				assertEquals(1, tokens.size(), type);
				Enumerator.Token token = tokens.iterator().next();
				assertFalse(token.getSerialNumber().isEmpty());
				assertEquals(!"AvToken".equals(type), token.isStorePasswordRequired());
				token.initKeyStore("12345678".toCharArray());
				KeyStore store = token.getKeyStore();
				assertEquals(type, store.getType());
				assertTrue(store.size() >= 0);
			}
			assertEquals("AVT001", Enumerator.getInstance("AvToken").enumerate().iterator().next().getSerialNumber());
		} finally {
			if (saved == null) {
				System.clearProperty(TokenLibrary.DIR_PROPERTY);
			} else {
				System.setProperty(TokenLibrary.DIR_PROPERTY, saved);
			}
		}
	}
}

/*
 * Tests the configuration singleton by setting the provider, signer key id and storage system
 * properties, then wiping its cached instance through reflection so that the next getInstance
 * reads them again. Each test clears that cache first. reset clears the three properties and the
 * cache after every test, so neither a property nor a loaded instance carries over to the next
 * case.
 */
package by.peltelin.crypt.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.peltelin.certstore.AvCertStoreProvider;

import java.lang.reflect.Field;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The configuration singleton reads its system properties once, on first use; each case starts
 * from a fresh load.
 */
class AvJavaSecKitConfigTest {

    private static final String PROVIDER = "by.peltelin.crypto.provider";
    private static final String SIGNER_KEY_ID = "by.peltelin.crypto.signerKeyId";
    private static final String STORAGE = "by.peltelin.crypto.storage";

    /**
     * Runs after each test, so a property or a loaded instance from one case cannot change what
     * getInstance returns in another.
     */
    @AfterEach
    void reset() throws Exception {
        System.clearProperty(PROVIDER);
        System.clearProperty(SIGNER_KEY_ID);
        System.clearProperty(STORAGE);
        forget();
    }

    /**
     * Writes null into the private static field instance by reflection. As the second half of
     * readsSystemProperties shows, getInstance then builds a new config from the current
     * properties.
     */
    private static void forget() throws Exception {
        Field instance = AvJavaSecKitConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    void readsSystemProperties() throws Exception {
        forget();
        AvJavaSecKitConfig defaults = AvJavaSecKitConfig.getInstance();
        assertTrue(defaults.useDefaultProvider());
        assertNull(defaults.getSignerKeyId());
        assertEquals("", defaults.getStoragePath());

        System.setProperty(PROVIDER, AvCertStoreProvider.class.getName());
        System.setProperty(SIGNER_KEY_ID, "0aff10");
        System.setProperty(STORAGE, "/var/store");
        // The properties are now set, but the instance loaded above is reused, so the provider
        // still reads as the default.
        assertTrue(AvJavaSecKitConfig.getInstance().useDefaultProvider(), "loaded once");
        forget();
        AvJavaSecKitConfig cfg = AvJavaSecKitConfig.getInstance();
        assertFalse(cfg.useDefaultProvider());
        assertInstanceOf(AvCertStoreProvider.class, cfg.getProvider());
        // The signer key id property is read as hex: "0aff10" becomes the three bytes 0x0a, 0xff,
        // 0x10.
        assertArrayEquals(new byte[] {0x0a, (byte) 0xff, 0x10}, cfg.getSignerKeyId());
        assertEquals("/var/store", cfg.getStoragePath());
    }

    @Test
    void failsOnUnknownProviderClass() throws Exception {
        forget();
        System.setProperty(PROVIDER, "no.such.Provider");
        // An unknown provider class name surfaces as a RuntimeException whose cause is the
        // ClassNotFoundException from loading it.
        RuntimeException e = assertThrows(RuntimeException.class, AvJavaSecKitConfig::getInstance);
        assertInstanceOf(ClassNotFoundException.class, e.getCause());
    }
}

/*
 * Checks the AvBign provider's digest, MAC, secret-key factory and BelT cipher services on its
 * soft token against the reference BeltMac and BeltKey classes or against their own round trips.
 * The provider is installed once from a temporary config. beltKey stores KEY as a PKCS#11
 * secret-key object on the soft token and returns a SecretKeyBelT holding only the virtual slot id
 * and CKA_ID, so the engines must find the stored object from that pair. Each test passes its own
 * three-byte id.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import by.peltelin.crypto.avcj.belt.BeltKey;
import by.peltelin.crypto.avcj.belt.BeltMac;
import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Session;
import by.peltelin.crypto.pkcs11.provider.Pkcs11VirtualToken;
import by.peltelin.crypto.pkcs11.provider.PeltelinProvider;
import by.peltelin.crypto.pkcs11.provider.ProviderFactory;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Services of the AvBign provider on its soft token, as ProviderFactory installs it.
 */
class SoftTokenServicesTest implements PKCS11Constants {

	/**
	 * Shared by every test and set once in installProvider, so installProvider must run before any
	 * test method.
	 */
	private static PeltelinProvider provider;

	@BeforeAll
	static void installProvider() throws Exception {
		// The config has the single line SlotId=1, is written as ASCII and is deleted when the JVM
		// exits.
		Path config = Files.createTempFile("avbign", ".cfg");
		config.toFile().deleteOnExit();
		Files.write(config, "SlotId=1\n".getBytes(StandardCharsets.US_ASCII));
		provider = ProviderFactory.addAvBignProvider(config.toString());
	}

	/**
	 * 64 hex digits, a 32-byte BelT key used both on the token and in the reference BeltKey.
	 */
	private static final byte[] KEY = ByteArrayUtil.valueOfHex("E9DEE72C8F0C0FA62DDB49F46F73964706075316ED247A3739CBA38303A98BF6");

	/**
	 * 96 hex digits, 48 bytes, exactly three 16-byte blocks, so ECB with NoPadding accepts it
	 * whole, while the 47-byte prefix used elsewhere is not a block multiple.
	 */
	private static final byte[] DATA = ByteArrayUtil.valueOfHex("B194BAC80A08F53B366D008E584A5DE48504FA9D1BB6C7AC252E72C202FDCE0D5BE3D61217B96181FE6786AD716B890B");

	/**
	 * A belt key with the given CKA_ID on the soft token.
	 */
	private static SecretKeyBelT beltKey(byte[] id) throws Exception {
		Pkcs11VirtualToken token = provider.getSoftVirtualToken();
		// Logging in comes before C_CreateObject on the object session.
		token.login("12345678".toCharArray());
		Pkcs11Session session = token.getObjectSession();
		try {
			// CKA_SIGN lets the object serve the MAC engine, and CKA_ENCRYPT and CKA_DECRYPT let
			// it serve the cipher; CKA_VALUE carries KEY in the clear.
			TemplateBuilder tb = new TemplateBuilder().append(CKA_CLASS, CKO_SECRET_KEY)
					.append(CKA_KEY_TYPE, -1911554047L).append(CKA_ID, id).append(CKA_SIGN, true)
					.append(CKA_ENCRYPT, true).append(CKA_DECRYPT, true).append(CKA_VALUE, KEY);
			token.getPkcs11().C_CreateObject(session.getSessionId(), tb.toCkAttributeArray());
		} finally {
			// The session is released even when C_CreateObject throws.
			token.releaseSession(session);
		}
		return new SecretKeyBelT(token.getVirtualSlotId(), id);
	}

	@Test
	void gostR3411_12_256DigestsThroughTheToken() throws Exception {
		// GOST R 34.11-2012, example 1
		byte[] m1 = "012345678901234567890123456789012345678901234567890123456789012".getBytes(StandardCharsets.US_ASCII);
		MessageDigest md = MessageDigest.getInstance("GOSTR3411_12_256", provider);
		// Splitting the input at offset 10 makes the digest go through multi-part updates rather
		// than a single call.
		md.update(m1, 0, 10);
		md.update(m1, 10, m1.length - 10);
		assertArrayEquals(ByteArrayUtil.valueOfHex("9d151eefd8590b89daa6ba6cb74af9275dd051026bb149a452fd84e5e57b5500"),
				md.digest());
	}

	@Test
	void beltMacMatchesBeltMac() throws Exception {
		Mac mac = Mac.getInstance("BelT", provider);
		mac.init(beltKey(new byte[] { 0x4D, 0x41, 0x43 }));
		// 47 bytes leave a final partial block, so the MAC finishing step has to handle a short
		// tail.
		mac.update(DATA, 0, 47);
		byte[] result = mac.doFinal();

		BeltMac expected = new BeltMac();
		expected.init(new BeltKey(KEY));
		expected.update(DATA, 0, 47);
		// The reference MAC is copied out as 8 bytes, so the provider's doFinal must also return
		// exactly 8 bytes for the arrays to match.
		byte[] value = new byte[8];
		expected.hmacCopy(value, 0);
		assertArrayEquals(value, result);
	}

	@Test
	void beltKeyFactoryPutsAValueOnTheDefaultTokenAfterReadingASoftTokenKey() throws Exception {
		// Logs in on the default virtual token as well, because generateSecret below is expected
		// to create its key there.
		provider.getVirtualToken().login("12345678".toCharArray());
		SecretKeyFactory factory = SecretKeyFactory.getInstance("BelT", provider);
		// The returned spec is discarded; reading a soft-token key first must not leave the
		// factory bound to the soft token for later calls.
		factory.getKeySpec(beltKey(new byte[] { 0x53, 0x4B, 0x46 }), SecretKeySpec.class);
		SecretKeyBelT key = (SecretKeyBelT) factory.generateSecret(new SecretKeySpec(KEY, "BelT"));
		assertEquals(provider.getDefaultVirtualToken().getVirtualSlotId(), key.getVirtualSlotId());
	}

	@Test
	void beltEcbMatchesBeltBlockEncryption() throws Exception {
		SecretKeyBelT key = beltKey(new byte[] { 0x45, 0x43, 0x42 });
		Cipher cipher = Cipher.getInstance("BelT/ECB/NoPadding", provider);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] encrypted = cipher.doFinal(DATA);

		// Reference ECB: BeltKey encrypts each 16-byte block in place, three blocks for the 48
		// bytes of DATA.
		byte[] expected = DATA.clone();
		BeltKey beltKey = new BeltKey(KEY);
		for (int off = 0; off < expected.length; off += 16) {
			beltKey.encryptBlock(expected, off);
		}
		assertArrayEquals(expected, encrypted);

		cipher.init(Cipher.DECRYPT_MODE, key);
		assertArrayEquals(DATA, cipher.doFinal(encrypted));
	}

	@Test
	void beltEcbPkcs5PaddingRoundTrips() throws Exception {
		SecretKeyBelT key = beltKey(new byte[] { 0x50, 0x41, 0x44 });
		Cipher cipher = Cipher.getInstance("BelT/ECB/PKCS5Padding", provider);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// PKCS5 padding adds one byte to the 47 bytes of input, giving 48 bytes of ciphertext.
		byte[] encrypted = cipher.doFinal(DATA, 0, 47);
		assertEquals(48, encrypted.length);

		cipher.init(Cipher.DECRYPT_MODE, key);
		assertArrayEquals(java.util.Arrays.copyOf(DATA, 47), cipher.doFinal(encrypted));
		// In ECB, flipping a bit of the last ciphertext byte garbles the whole decrypted last
		// block, so the padding check is expected to fail.
		encrypted[47] ^= 1;
		assertThrows(BadPaddingException.class, () -> cipher.doFinal(encrypted));
	}
}

package by.peltelin.crypto.pkcs11.provider.bign;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import by.peltelin.crypto.avcj.belt.BeltKey;
import by.peltelin.crypto.avcj.belt.BeltMac;
import by.peltelin.crypto.pkcs11.provider.AvMemoryTokenKeyStoreConfig;
import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;
import by.peltelin.crypto.pkcs11.provider.PeltelinProvider;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Session;
import by.peltelin.crypto.pkcs11.provider.Pkcs11VirtualToken;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.util.NativeLibraryLoader;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;

import org.junit.jupiter.api.Test;

/**
 * Keyless and keyed services of BignProvider on the soft token, registered as BignProvider
 * registers them (BignProvider itself is not in the build yet).
 */
class SoftTokenServicesTest implements PKCS11Constants {

	static class SoftTokenProvider extends PeltelinProvider {

		private static final long serialVersionUID = 1L;

		SoftTokenProvider() {
			super("SoftTokenTest", 1.0, "soft token services", null, true, true);
		}

		@Override
		protected void load(NativeLibraryLoader libraryLoader) throws IOException, PKCS11Exception {
			Pkcs11VirtualToken token = createCachingToken(libraryLoader.loadLibrary("avcryptokibignmt"), 1L,
					AvMemoryTokenKeyStoreConfig.getDefault().toInitParameter());
			token.setDefaultPassword("12345678");
			setSoftVirtualToken(token);
		}

		@Override
		protected void install() {
			put("MessageDigest.GOSTR3411_12_256", MessageDigestGOSTR3411_12_256.class.getName());
			put("Mac.BelT", MacBelT.class.getName());
		}
	}

	private static final SoftTokenProvider provider = new SoftTokenProvider();

	@Test
	void gostR3411_12_256DigestsThroughTheToken() throws Exception {
		// GOST R 34.11-2012, example 1
		byte[] m1 = "012345678901234567890123456789012345678901234567890123456789012".getBytes(StandardCharsets.US_ASCII);
		MessageDigest md = MessageDigest.getInstance("GOSTR3411_12_256", provider);
		md.update(m1, 0, 10);
		md.update(m1, 10, m1.length - 10);
		assertArrayEquals(ByteArrayUtil.valueOfHex("9d151eefd8590b89daa6ba6cb74af9275dd051026bb149a452fd84e5e57b5500"),
				md.digest());
	}

	@Test
	void beltMacMatchesBeltMac() throws Exception {
		byte[] key = ByteArrayUtil.valueOfHex("E9DEE72C8F0C0FA62DDB49F46F73964706075316ED247A3739CBA38303A98BF6");
		byte[] data = ByteArrayUtil.valueOfHex("B194BAC80A08F53B366D008E584A5DE48504FA9D1BB6C7AC252E72C202FDCE0D5BE3D61217B96181FE6786AD716B89");
		byte[] id = { 0x4D, 0x41, 0x43 };

		Pkcs11VirtualToken token = provider.getSoftVirtualToken();
		token.login("12345678".toCharArray());
		Pkcs11Session session = token.getObjectSession();
		try {
			TemplateBuilder tb = new TemplateBuilder().append(CKA_CLASS, CKO_SECRET_KEY)
					.append(CKA_KEY_TYPE, -1911554047L).append(CKA_ID, id).append(CKA_SIGN, true).append(CKA_VALUE, key);
			token.getPkcs11().C_CreateObject(session.getSessionId(), tb.toCkAttributeArray());
		} finally {
			token.releaseSession(session);
		}

		Mac mac = Mac.getInstance("BelT", provider);
		mac.init(new SecretKeyBelT(token.getVirtualSlotId(), id));
		byte[] result = mac.doFinal(data);

		BeltMac expected = new BeltMac();
		expected.init(new BeltKey(key));
		expected.update(data, 0, data.length);
		byte[] value = new byte[8];
		expected.hmacCopy(value, 0);
		assertArrayEquals(value, result);
	}
}

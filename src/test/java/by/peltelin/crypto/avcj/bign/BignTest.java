/*
 * Checks bign signing, key generation and key transport on one fixed parameter set PRMS, with the
 * private key D and its public key Q. Random values that the algorithms would otherwise draw are
 * passed in explicitly, so outputs are deterministic and can be compared byte for byte.
 * Out-of-range values make the generator and signer return null rather than throw. The tampering
 * cases flip single bits in hashes, signatures and tokens, and expect verification or unwrapping
 * to fail.
 */
package by.peltelin.crypto.avcj.bign;

import static by.peltelin.crypto.avcj.utils.HexBytesCvt.hexStringToByteArray;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.peltelin.crypto.avcj.belt.BeltMD;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

/**
 * bign on the curve bign-curve256v1 with the examples of STB 34.101.45 annex G.
 */
class BignTest {

	/**
	 * Five 32-byte hex values, in the order the Prms constructor takes them.
	 */
	static final Prms PRMS = new Prms(
			"43FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF",
			"40FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF",
			"F1039CD66B7D2EB253928B976950F54CBEFBD8E4AB3AC1D2EDA8F315156CCE77",
			"07663D2699BF5A7EFC4DFB0DD68E5CD9FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF",
			"936A510418CF291E52F608C4663991785D83D651A3C9E45C9FD616FB3CFCF76B");

	private static final byte[] D = hex("1F66B5B84B7339674533F0329C74F21834281FED0732429E0C79235FC273E269");
	/**
	 * Q is 64 bytes, in the layout getLeBytes returns.
	 */
	private static final byte[] Q = hex("BD1A5650179D79E03FCEE49D4C2BD5DDF54CE46D0CF11E4FF87BF7A890857FD0"
			+ "7AC6A60361E8C8173491686D461B2826190C2EDA5909054A9AB84D2AB9D99A90");
	/** The first bytes of the belt table H, the standard's sample message. */
	private static final byte[] M = hex("B194BAC80A08F53B366D008E584A5DE48504FA9D1BB6C7AC252E72C202FDCE0D");

	private static byte[] hex(String s) {
		return hexStringToByteArray(s);
	}

	@Test
	void signsAndVerifies() {
		// generateKeyPair takes the private key bytes directly, so the public key it derives can
		// be compared with Q.
		KeyPair kp = new KeyPairGenerator(PRMS).generateKeyPair(D);
		assertArrayEquals(Q, kp.getPublic().getLeBytes());
		BeltMD md = new BeltMD();
		// Only the first 13 bytes of M are hashed.
		md.update(M, 0, 13);
		byte[] h = md.getDigest();
		// The first argument is the random value for this signature, which makes the 48-byte
		// result s fixed.
		byte[] s = new Signer(kp.getPrivate()).sign(
				hex("4C0E74B2CD5811AD21F23DE7E0FA742C3ED6EC483C461CE15C33A77AA308B7D2"), h);
		assertArrayEquals(hex("E36B7F0377AE4C524027C387FADF1B20CE72F1530B71F2B5FD3A8C584FE2E1AE"
				+ "D20082E30C8AF65011F4FB54649DFD3D"), s);
		Verifier v = new Verifier(new PubKey(PRMS, Q));
		assertTrue(v.verify(s, h));
		// Each flip is undone before the next one, so every failing check has exactly one cause.
		h[0] ^= 1;
		assertFalse(v.verify(s, h));
		h[0] ^= 1;
		s[40] ^= 1;
		assertFalse(v.verify(s, h));
	}

	@Test
	void refusesTruncatedSignature() {
		// A 40-byte signature, shorter than the 48 bytes sign produces, must give false rather
		// than an exception.
		assertFalse(new Verifier(new PubKey(PRMS, Q)).verify(new byte[40], new byte[32]));
	}

	@Test
	void refusesShortPublicKey() {
		// A 16-byte public key, a quarter of Q, is refused at construction.
		assertThrows(IllegalArgumentException.class, () -> new PubKey(PRMS, Arrays.copyOf(Q, 16)));
	}

	@Test
	void refusesRandomValuesOutOfRange() {
		// q is the fourth PRMS value. The generator and the signer return null for it, and the
		// generator also returns null for a zero value.
		byte[] q = hex("07663D2699BF5A7EFC4DFB0DD68E5CD9FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
		assertNull(new KeyPairGenerator(PRMS).generateKeyPair(q));
		assertNull(new KeyPairGenerator(PRMS).generateKeyPair(new byte[32]));
		assertNull(new Signer(new PrvKey(PRMS, D)).sign(q, new byte[32]));
	}

	@Test
	void privateKeyEncodesAtFullLength() {
		// The one-byte key {1} comes back as 32 bytes with the 1 at index 0, so getLeBytes pads to
		// full length with the low byte first.
		byte[] d = new byte[32];
		d[0] = 1;
		assertArrayEquals(d, new PrvKey(PRMS, new byte[] {1}).getLeBytes());
	}

	@Test
	void transportsKey() {
		byte[] iv = hex("5BE3D61217B96181FE6786AD716B890B");
		KeyWrap kw = new KeyWrap(PRMS);
		// The wrapping side uses the recipient's public key Q and a 16-byte iv; the unwrapping
		// side below uses the matching private key D and the same iv.
		kw.init(Q, iv);
		byte[] key = Arrays.copyOf(M, 18);
		// The first argument is the random value for wrapping; for an 18-byte key the token is 32
		// + 18 + 16 = 66 bytes.
		byte[] token = kw.Wrap(hex("0A4E8298BE0839E46F19409F637F4415572251DD0D39284F0F0390D93BBCE9EC"), key);
		assertEquals(32 + 18 + 16, token.length);
		KeyUnWrap ku = new KeyUnWrap(PRMS);
		ku.init(D, iv);
		assertArrayEquals(key, ku.UnWrap(token));
		// A flipped bit makes UnWrap return null; flipping it back leaves the token valid for the
		// next check.
		token[40] ^= 1;
		assertNull(ku.UnWrap(token));
		token[40] ^= 1;
		KeyUnWrap other = new KeyUnWrap(PRMS);
		// A private key that does not match Q must also give null, not a wrong key.
		other.init(hex("4C0E74B2CD5811AD21F23DE7E0FA742C3ED6EC483C461CE15C33A77AA308B7D2"), iv);
		assertNull(other.UnWrap(token));
	}

	@Test
	void unwrapsTheStandardsToken() {
		KeyUnWrap ku = new KeyUnWrap(PRMS);
		ku.init(D, hex("5BE3D61217B96181FE6786AD716B890B"));
		// A fixed 66-byte token unwraps to the first 18 bytes of M under D and the same iv.
		assertArrayEquals(Arrays.copyOf(M, 18), ku.UnWrap(hex("9B4EA669DABDF100A7D4B6E6EB76EE52"
				+ "51912531F426750AAC8A9DBB51C54D8DEB9289B50A46952D0531861E45A8814B"
				+ "008FDC65DE9FF1FA2A1F16B6A280E957A814")));
	}
}

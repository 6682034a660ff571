/*
 * Checks the belt block cipher, hash, MAC, counter mode, key wrap and key repetition against fixed
 * expected outputs, taking every input as a byte range of the table Belt.H. Several cases feed
 * data in uneven pieces or at nonzero offsets. They therefore also check that buffering across
 * calls and offset handling give the same result as a single call.
 */
package by.peltelin.crypto.avcj.belt;

import static by.peltelin.crypto.avcj.utils.HexBytesCvt.hexStringToByteArray;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The examples of STB 34.101.31 annex A; the inputs are slices of the table H.
 */
class BeltTest {

	/**
	 * Copies Belt.H from index from, inclusive, to index to, exclusive; so h(128, 160) is a
	 * 32-byte key and h(0, 16) is one 16-byte block.
	 */
	private static byte[] h(int from, int to) {
		return Arrays.copyOfRange(Belt.H, from, to);
	}

	private static byte[] hex(String s) {
		return hexStringToByteArray(s);
	}

	@Test
	void blockEncryptsAndDecrypts() {
		byte[] b = h(0, 16);
		// encryptBlock works in place on the 16 bytes at the given offset.
		new BeltKey(h(128, 160)).encryptBlock(b, 0);
		assertArrayEquals(hex("69CCA1C93557C9E3D66BC3E0FA88FA6E"), b);
		b = h(64, 80);
		new BeltKey(h(160, 192)).decryptBlock(b, 0);
		assertArrayEquals(hex("0DC5300600CAB840B38448E5E993F421"), b);
	}

	@Test
	void hash() {
		BeltMD md = new BeltMD();
		// The three digests cover a 13-byte message, an exact 32-byte message, and 48 bytes fed as
		// 11 and then 37, so both a partial input and an input split across calls are checked.
		md.update(Belt.H, 0, 13);
		assertArrayEquals(hex("ABEF9725D4C5A83597A367D14494CC2542F20F659DDFECC961A3EC550CBA8C75"), md.getDigest());
		md = new BeltMD();
		md.update(Belt.H, 0, 32);
		assertArrayEquals(hex("749E4C3653AECE5E48DB4761227742EB6DBE13F4A80F7BEFF1A9CF8D10EE7786"), md.getDigest());
		md = new BeltMD();
		md.update(Belt.H, 0, 11);
		md.update(Belt.H, 11, 37);
		byte[] d = new byte[48];
		// copyDigest writes the 32-byte digest at the start of a larger array; only those first 32
		// bytes are compared.
		md.copyDigest(d);
		assertArrayEquals(hex("9D02EE446FB6A29FE5C982D4B13AF9D3E90861BC4CEF27CF306BFB0B174A154A"), Arrays.copyOf(d, 32));
	}

	@Test
	void macComputesAndChecks() {
		BeltMac mac = new BeltMac();
		mac.init(new BeltKey(h(128, 160)));
		mac.update(Belt.H, 0, 13);
		byte[] t = new byte[10];
		// hmacCopy writes the 8-byte tag at offset 2 of t, so the tag is in t[2..10) and the first
		// two bytes stay zero.
		mac.hmacCopy(t, 2);
		assertArrayEquals(hex("7260DA60138F96C9"), Arrays.copyOfRange(t, 2, 10));
		// init is not called again, so the second message is authenticated under the same key
		// after reset.
		mac.reset();
		mac.update(Belt.H, 0, 27);
		mac.update(Belt.H, 27, 21);
		byte[] expected = hex("2DAB59771B4B16D0");
		// hmacEquals compares the computed tag with the 8 bytes of expected starting at offset 0;
		// flipping the lowest bit of the last byte must make it fail.
		assertTrue(mac.hmacEquals(expected, 0));
		expected[7] ^= 1;
		assertFalse(mac.hmacEquals(expected, 0));
	}

	@Test
	void ctrEncryptsInPieces() {
		BeltCTR ctr = new BeltCTR();
		ctr.init(new BeltKey(h(128, 160)));
		// The 16 bytes h(192, 208) are the starting value for the counter.
		ctr.reset(h(192, 208));
		byte[] b = h(0, 48);
		// Pieces of 15, 7 and 26 bytes, 48 in all, cross block boundaries at uneven points, so the
		// keystream position must carry over between calls.
		ctr.update(b, 0, 15);
		ctr.update(b, 15, 7);
		ctr.update(b, 22, 26);
		assertArrayEquals(hex("52C9AF96FF50F64435FC43DEF56BD797D5B5B1FF79FB41257AB9CDF6E63E81F8"
				+ "F00341473EAE409833622DE05213773A"), b);
		// The two-argument reset reads the 16-byte start value from offset 2 of h(190, 210), which
		// is the same bytes as h(192, 208). Running CTR again from that start value turns b back
		// into the plaintext.
		ctr.reset(h(190, 210), 2);
		ctr.update(b);
		assertArrayEquals(h(0, 48), b);
	}

	@Test
	void keyWrapAndUnwrap() {
		BeltKeyWrap kw = new BeltKeyWrap();
		// The second argument, h(32, 48), is a 16-byte value kept by the wrapper.
		kw.init(new BeltKey(h(128, 160)), h(32, 48));
		byte[] y = new byte[50];
		// The output is 16 bytes longer than the key: 32 bytes wrap to 48, written at offset 2 of
		// y.
		kw.WrapTo(h(0, 32), null, y, 2);
		assertArrayEquals(hex("49A38EE108D6C742E52B774F00A6EF98B106CBD13EA4FB0680323051BC04DF76"
				+ "E487B055C69BCF541176169F1DC9F6C8"), Arrays.copyOfRange(y, 2, 50));
		// a key that is no whole number of blocks
		y = new byte[47];
		// Here 31 key bytes plus the 16 bytes h(31, 47) give 47 output bytes, which fill y from
		// offset 0.
		kw.WrapTo(h(0, 31), h(31, 47), y, 0);
		assertArrayEquals(hex("F08EF22DCAA06C81FB12721974221CA7AB82C62856FCF2F9FCA006E019A28F16"
				+ "E5821A51F573594625DBAB8F6A5C94"), y);

		BeltKeyUnWrap uw = new BeltKeyUnWrap();
		uw.init(new BeltKey(h(160, 192)), hex("B5EF68D8E4A39E567153DE13D72254EE"));
		byte[] x = new byte[32];
		// Reads the 48 bytes at offset 64 of Belt.H, writes the 32-byte key to x, and returns true
		// when the check passes.
		assertTrue(uw.UnWrapTo(Belt.H, 64, 48, x, 0));
		assertArrayEquals(hex("92632EE0C21AD9E09A39343E5C07DAA4889B03F2E6847EB152EC99F7A4D9F154"), x);
		byte[] tampered = h(64, 112);
		// One flipped bit in the wrapped data makes UnWrapTo return false.
		tampered[20] ^= 1;
		assertFalse(uw.UnWrapTo(tampered, 0, 48, x, 0));
	}

	@Test
	void keyRep() {
		// A 12-byte level whose first byte is 1 and all others zero.
		byte[] level = new byte[12];
		level[0] = 1;
		// The last argument is the output length in bits: 128, 192 and 256 give 16, 24 and 32
		// bytes.
		assertArrayEquals(hex("6BBBC2336670D31AB83DAA90D52C0541"), BeltKeyRep.rep(h(128, 160), level, h(32, 48), 128));
		assertArrayEquals(hex("9A2532A18CBAF145398D5A95FEEA6C825B9C197156A00275"),
				BeltKeyRep.rep(h(128, 160), level, h(32, 48), 192));
		assertArrayEquals(hex("76E166E6AB21256B6739397B672B879614B81CF05955FC3AB09343A745C48F77"),
				BeltKeyRep.rep(h(128, 160), level, h(32, 48), 256));
	}
}

package by.peltelin.crypto.avcj.belt;

import by.peltelin.crypto.avcj.utils.HexBytesCvt;

/**
 * belt-block of STB 34.101.31 and the transforms built on it: the wide block (belt-wblock) and
 * the compression function (belt-compress). Words are little-endian.
 */
final class Belt {

	/** The substitution H; its first bytes also serve as constants of belt-hash and belt-keyrep. */
	static final byte[] H = HexBytesCvt.hexStringToByteArray(
			"B194BAC80A08F53B366D008E584A5DE48504FA9D1BB6C7AC252E72C202FDCE0D" +
			"5BE3D61217B96181FE6786AD716B890B5CB0C0FF33C356B835C405AED8E07F99" +
			"E12BDC1AE28257EC703FCCF095EE8DF1C1AB76389FE678CAF7C6F860D5BB9C4F" +
			"F33C657B637C306ADD4EA7799EB23D313E98B56E27D3BCCF591E181F4C5AB793" +
			"E9DEE72C8F0C0FA62DDB49F46F73964706075316ED247A3739CBA38303A98BF6" +
			"92BD9B1CE5D141015445FBC95E4D0EF2682080AA227D642F2687F93490405511" +
			"BE32971343FC9A48A02A885F194B09A17ECDA4D01544AF8CA58450BF66D2E88A" +
			"A2D7465242A8DFB36974C551EB232921D4EFD9B43A622875911410EA776CDA1D");

	private Belt() {
	}

	static int getInt(byte[] b, int off) {
		return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
	}

	static void putInt(int v, byte[] b, int off) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >>> 8);
		b[off + 2] = (byte) (v >>> 16);
		b[off + 3] = (byte) (v >>> 24);
	}

	/**
	 * Expands a 16, 24 or 32 byte key to the eight words of belt-block.
	 */
	static int[] expandKey(byte[] key) {
		int[] k = new int[8];
		switch (key.length) {
			case 16:
				for (int i = 0; i < 4; i++)
					k[i] = k[i + 4] = getInt(key, 4 * i);
				break;
			case 24:
				for (int i = 0; i < 6; i++)
					k[i] = getInt(key, 4 * i);
				k[6] = k[0] ^ k[1] ^ k[2];
				k[7] = k[3] ^ k[4] ^ k[5];
				break;
			case 32:
				for (int i = 0; i < 8; i++)
					k[i] = getInt(key, 4 * i);
				break;
			default:
				throw new IllegalArgumentException("Invalid belt key length: " + key.length + ".");
		}
		return k;
	}

	private static int g(int u, int r) {
		int v = (H[u & 0xFF] & 0xFF) | (H[(u >>> 8) & 0xFF] & 0xFF) << 8
				| (H[(u >>> 16) & 0xFF] & 0xFF) << 16 | (H[u >>> 24] & 0xFF) << 24;
		return Integer.rotateLeft(v, r);
	}

	/** Encrypts the 16-byte block at off in place. */
	static void encrypt(int[] k, byte[] buf, int off) {
		int a = getInt(buf, off), b = getInt(buf, off + 4), c = getInt(buf, off + 8), d = getInt(buf, off + 12), t;
		for (int i = 0; i < 8; i++) {
			int j = 7 * i;
			b ^= g(a + k[j & 7], 5);
			c ^= g(d + k[(j + 1) & 7], 21);
			a -= g(b + k[(j + 2) & 7], 13);
			int e = g(b + c + k[(j + 3) & 7], 21) ^ (i + 1);
			b += e;
			c -= e;
			d += g(c + k[(j + 4) & 7], 13);
			b ^= g(a + k[(j + 5) & 7], 21);
			c ^= g(d + k[(j + 6) & 7], 5);
			t = a; a = b; b = t;
			t = c; c = d; d = t;
			t = b; b = c; c = t;
		}
		putInt(b, buf, off);
		putInt(d, buf, off + 4);
		putInt(a, buf, off + 8);
		putInt(c, buf, off + 12);
	}

	/** Decrypts the 16-byte block at off in place. */
	static void decrypt(int[] k, byte[] buf, int off) {
		int a = getInt(buf, off), b = getInt(buf, off + 4), c = getInt(buf, off + 8), d = getInt(buf, off + 12), t;
		for (int i = 7; i >= 0; i--) {
			int j = 7 * i;
			b ^= g(a + k[(j + 6) & 7], 5);
			c ^= g(d + k[(j + 5) & 7], 21);
			a -= g(b + k[(j + 4) & 7], 13);
			int e = g(b + c + k[(j + 3) & 7], 21) ^ (i + 1);
			b += e;
			c -= e;
			d += g(c + k[(j + 2) & 7], 13);
			b ^= g(a + k[(j + 1) & 7], 21);
			c ^= g(d + k[j & 7], 5);
			t = a; a = b; b = t;
			t = c; c = d; d = t;
			t = a; a = d; d = t;
		}
		putInt(c, buf, off);
		putInt(a, buf, off + 4);
		putInt(d, buf, off + 8);
		putInt(b, buf, off + 12);
	}

	static void xor(byte[] dst, int dOff, byte[] src, int sOff, int len) {
		for (int i = 0; i < len; i++)
			dst[dOff + i] ^= src[sOff + i];
	}

	/** belt-wblock encryption of len (at least 32) bytes at off, in place. */
	static void wblockEncrypt(int[] k, byte[] buf, int off, int len) {
		int n = (len + 15) / 16;
		byte[] s = new byte[16];
		for (int i = 1; i <= 2 * n; i++) {
			System.arraycopy(buf, off, s, 0, 16);
			for (int j = 16; j + 16 < len; j += 16)
				xor(s, 0, buf, off + j, 16);
			System.arraycopy(buf, off + 16, buf, off, len - 16);
			System.arraycopy(s, 0, buf, off + len - 16, 16);
			encrypt(k, s, 0);
			putInt(getInt(s, 0) ^ i, s, 0);
			xor(buf, off + len - 32, s, 0, 16);
		}
	}

	/** belt-wblock decryption of len (at least 32) bytes at off, in place. */
	static void wblockDecrypt(int[] k, byte[] buf, int off, int len) {
		int n = (len + 15) / 16;
		byte[] s = new byte[16];
		for (int i = 2 * n; i >= 1; i--) {
			System.arraycopy(buf, off + len - 16, s, 0, 16);
			System.arraycopy(buf, off, buf, off + 16, len - 16);
			System.arraycopy(s, 0, buf, off, 16);
			encrypt(k, s, 0);
			putInt(getInt(s, 0) ^ i, s, 0);
			xor(buf, off + len - 16, s, 0, 16);
			for (int j = 16; j + 16 < len; j += 16)
				xor(buf, off, buf, off + j, 16);
		}
	}

	/**
	 * belt-compress of u1||u2 (32 bytes at x) and u3||u4 (the 32 bytes of h): h is replaced by
	 * sigma2, and sigma1 is added to s when s is not null.
	 */
	static void compress(byte[] x, int xOff, byte[] h, byte[] s) {
		byte[] s1 = new byte[16];
		System.arraycopy(h, 0, s1, 0, 16);
		xor(s1, 0, h, 16, 16);
		byte[] u34 = s1.clone();
		encrypt(expandKey(java.util.Arrays.copyOfRange(x, xOff, xOff + 32)), s1, 0);
		xor(s1, 0, u34, 0, 16);
		if (s != null)
			xor(s, 0, s1, 0, 16);
		byte[] th = new byte[32];
		System.arraycopy(s1, 0, th, 0, 16);
		System.arraycopy(h, 16, th, 16, 16);
		int[] k1 = expandKey(th);
		for (int i = 0; i < 16; i++)
			th[i] = (byte) ~s1[i];
		System.arraycopy(h, 0, th, 16, 16);
		int[] k2 = expandKey(th);
		System.arraycopy(x, xOff, h, 0, 32);
		encrypt(k1, h, 0);
		xor(h, 0, x, xOff, 16);
		encrypt(k2, h, 16);
		xor(h, 16, x, xOff + 16, 16);
	}
}

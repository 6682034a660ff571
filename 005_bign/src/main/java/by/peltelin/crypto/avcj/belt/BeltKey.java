package by.peltelin.crypto.avcj.belt;

import java.util.Arrays;

/**
 * A belt key (16, 24 or 32 bytes), held expanded to the eight words of belt-block.
 */
public class BeltKey {

	final int[] k;

	/**
	 * Constructor.
	 * @param key - key value, 16, 24 or 32 bytes.
	 * @throws IllegalArgumentException if the key has another length.
	 */
	public BeltKey(byte[] key) {
		k = Belt.expandKey(key);
	}

	/**
	 * Encrypts one 16-byte block (belt-block) in place.
	 * @param buf - data.
	 * @param off - offset of the block.
	 */
	public void encryptBlock(byte[] buf, int off) {
		Belt.encrypt(k, buf, off);
	}

	/**
	 * Decrypts one 16-byte block (belt-block) in place.
	 * @param buf - data.
	 * @param off - offset of the block.
	 */
	public void decryptBlock(byte[] buf, int off) {
		Belt.decrypt(k, buf, off);
	}

	/**
	 * Wipes the key.
	 */
	public void clean() {
		Arrays.fill(k, 0);
	}
}

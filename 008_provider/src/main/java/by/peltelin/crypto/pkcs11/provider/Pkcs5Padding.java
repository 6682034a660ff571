/*
 * Adds and strips PKCS#5 padding for one fixed block size. doPadding always appends at least one
 * byte. doUnpadding rejects data that is empty or not a whole number of blocks, and rejects any
 * pad byte that differs from the pad length.
 */
package by.peltelin.crypto.pkcs11.provider;

import javax.crypto.BadPaddingException;

/**
 * PKCS#5 padding: 1 to blockSize bytes, each holding the pad length.
 */
public class Pkcs5Padding {

	private final int blockSize;

	public Pkcs5Padding(int blockSize) {
		this.blockSize = blockSize;
	}

	public byte[] doPadding(byte[] data) {
		// When the length is already a multiple of the block size, a full block is added. With
		// block size 8, 16 bytes get 8 bytes of value 8, and 13 bytes get 3 bytes of value 3.
		int pad = blockSize - data.length % blockSize;
		byte[] result = new byte[data.length + pad];
		System.arraycopy(data, 0, result, 0, data.length);
		for (int i = data.length; i < result.length; i++) {
			result[i] = (byte) pad;
		}
		return result;
	}

	public byte[] doUnpadding(byte[] data) throws BadPaddingException {
		if (data.length == 0 || data.length % blockSize != 0) {
			throw new BadPaddingException("Padded data length is not a multiple of the block size.");
		}
		int pad = data[data.length - 1] & 0xFF;
		if (pad < 1 || pad > blockSize) {
			throw new BadPaddingException("Invalid padding length.");
		}
		for (int i = data.length - pad; i < data.length; i++) {
			if ((data[i] & 0xFF) != pad) {
				throw new BadPaddingException("Invalid padding.");
			}
		}
		return ByteArrayUtil.extractRange(data, 0, data.length - pad);
	}
}

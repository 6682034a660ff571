package by.peltelin.crypto.provider;

/**
 * Bhf digest parameters: hash length in bits and initial vector.
 */
public class MessageDigestParameterBhf implements MessageDigestParameterSpec {

	private final long hashLength;

	private final byte[] iv;

	public MessageDigestParameterBhf(long hashLength, byte[] iv) {
		this.hashLength = hashLength;
		this.iv = iv;
	}

	public long getHashLength() {
		return hashLength;
	}

	public byte[] getIV() {
		return iv;
	}
}

package by.peltelin.crypto.provider;

import java.security.PublicKey;

/**
 * Public value VA of the BDH key agreement.
 */
public class PublicVA implements PublicKey {

	private static final long serialVersionUID = 1L;

	private final byte[] value;

	public PublicVA(byte[] value) {
		this.value = value;
	}

	public byte[] getVAValue() {
		return value;
	}

	public String getAlgorithm() {
		return "BDH";
	}

	/**
	 * The value has no standard encoding.
	 */
	public String getFormat() {
		return null;
	}

	public byte[] getEncoded() {
		return null;
	}
}

package iaik.pkcs.pkcs11.parameters;

/**
 * Stand-in for the vendor wrapper's encryption part of the password-based private key wrap
 * (vendor JNI wrapper, not available here): PBE algorithm OID (DER), salt, iteration count and
 * S-box OID (DER).
 */
public class BelPrivateKeyWrapEncrParams {

	private final byte[] pbeAlgorithm;
	private final byte[] salt;
	private final long iterations;
	private final byte[] sBlock;

	public BelPrivateKeyWrapEncrParams(byte[] pbeAlgorithm, byte[] salt, long iterations, byte[] sBlock) {
		this.pbeAlgorithm = pbeAlgorithm.clone();
		this.salt = salt.clone();
		this.iterations = iterations;
		this.sBlock = sBlock.clone();
	}

	public byte[] getPbeAlgorithm() {
		return pbeAlgorithm.clone();
	}

	public byte[] getSalt() {
		return salt.clone();
	}

	public long getIterations() {
		return iterations;
	}

	public byte[] getSBlock() {
		return sBlock.clone();
	}
}

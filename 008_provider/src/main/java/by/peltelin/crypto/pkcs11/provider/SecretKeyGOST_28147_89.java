package by.peltelin.crypto.pkcs11.provider;

/**
 * GOST 28147-89 secret key on a token (key type 0x8E000000 of the older vendor extensions).
 */
public class SecretKeyGOST_28147_89 extends SecretKeyAbstr {

	private static final long serialVersionUID = -2926009377383478451L;

	public SecretKeyGOST_28147_89(long virtualSlotId, byte[] id) {
		super(virtualSlotId, id);
	}

	public String getAlgorithm() {
		return "GOST_28147_89";
	}

	public long getCkKeyType() {
		return 0x8E000000L;
	}
}

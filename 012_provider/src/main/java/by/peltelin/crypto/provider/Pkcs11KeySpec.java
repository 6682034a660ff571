package by.peltelin.crypto.provider;

import java.security.spec.KeySpec;

/**
 * Names a key object on a token by its virtual slot id and CKA_ID.
 */
public class Pkcs11KeySpec implements KeySpec {

	private final long virtualSlotId;

	private final byte[] id;

	public Pkcs11KeySpec(long virtualSlotId, byte[] id) {
		this.virtualSlotId = virtualSlotId;
		this.id = id;
	}

	public long getVirtualSlotId() {
		return virtualSlotId;
	}

	public byte[] getId() {
		return id;
	}
}

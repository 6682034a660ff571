package by.peltelin.crypto.pkcs11.provider.bign;

import java.security.PublicKey;

/**
 * Ephemeral BDH public key: a session object on a token, known by its handle only; its value
 * stays on the token (KeyFactory "Bdh" gives it as KeyBdhSpec).
 */
public class PublicKeyBdhEphemer implements PublicKey {

	private static final long serialVersionUID = 3853622908006356466L;

	private long virtualSlotId;

	private long handle;

	public PublicKeyBdhEphemer() {
	}

	public long getVirtualSlotId() {
		return virtualSlotId;
	}

	public void setVirtualSlotId(long virtualSlotId) {
		this.virtualSlotId = virtualSlotId;
	}

	public long getHandle() {
		return handle;
	}

	public void setHandle(long handle) {
		this.handle = handle;
	}

	public String getAlgorithm() {
		return "BdhEphemer";
	}

	public String getFormat() {
		return null;
	}

	public byte[] getEncoded() {
		return null;
	}
}

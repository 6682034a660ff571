package by.peltelin.crypto.pkcs11.provider;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import javax.crypto.SecretKey;

/**
 * Secret key on a token, found there by its class, key type and CKA_ID.
 */
public abstract class SecretKeyAbstr extends Pkcs11ObjectImpl implements Pkcs11Key, SecretKey, PKCS11Constants {

	private static final long serialVersionUID = -2457432431853627346L;

	protected SecretKeyAbstr() {
	}

	protected SecretKeyAbstr(long virtualSlotId, byte[] id) {
		setVirtualSlotId(virtualSlotId);
		setId(id);
	}

	@Override
	public long getCkClass() {
		return CKO_SECRET_KEY;
	}

	public TemplateBuilder getCkTemplate() {
		TemplateBuilder tb = new TemplateBuilder();
		tb.append(CKA_CLASS, getCkClass());
		tb.append(CKA_KEY_TYPE, getCkKeyType());
		if (getId() != null) {
			tb.append(CKA_ID, getId());
		}
		return tb;
	}

	public String getFormat() {
		return null;
	}

	/**
	 * The key value stays on the token.
	 */
	public byte[] getEncoded() {
		return null;
	}
}

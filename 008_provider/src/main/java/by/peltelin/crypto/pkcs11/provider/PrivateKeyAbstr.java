package by.peltelin.crypto.pkcs11.provider;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.PrivateKey;

import sun.security.x509.X500Name;

/**
 * Private key on a token, found there by its class, key type and CKA_ID. When the key has been
 * copied to the soft token, operations use that copy.
 */
public abstract class PrivateKeyAbstr extends Pkcs11ObjectImpl implements Pkcs11Key, PrivateKey, PKCS11Constants {

	private static final long serialVersionUID = 2994347003432722519L;

	private char[] label;

	private transient X500Name subject;

	/**
	 * Virtual slot of the soft token copy, 0 when there is none.
	 */
	private long extractedToVirtualSlotId;

	protected PrivateKeyAbstr() {
	}

	protected PrivateKeyAbstr(long virtualSlotId, byte[] id) {
		setVirtualSlotId(virtualSlotId);
		setId(id);
	}

	@Override
	public long getVirtualSlotId() {
		return extractedToVirtualSlotId != 0 ? extractedToVirtualSlotId : super.getVirtualSlotId();
	}

	public void setExtractedToVirtualSlotId(long virtualSlotId) {
		this.extractedToVirtualSlotId = virtualSlotId;
	}

	public char[] getLabel() {
		return label;
	}

	public void setLabel(char[] label) {
		this.label = label;
	}

	public X500Name getSubject() {
		return subject;
	}

	public void setSubject(X500Name subject) {
		this.subject = subject;
	}

	@Override
	public long getCkClass() {
		return CKO_PRIVATE_KEY;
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

/*
 * Abstract KeyAgreementSpi base that sends every token concern through one Pkcs11Common per
 * instance: the cryptoki interface, the session, virtual slot selection, login and release.
 * Subclasses supply the provider. initVirtualSlot falls back to that provider's token slot when no
 * slot has been chosen.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.PeltelinExtensions;

import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import javax.crypto.KeyAgreementSpi;

public abstract class KeyAgreementAbstr extends KeyAgreementSpi implements
		ProviderDependent, PKCS11Constants, PeltelinExtensions {

	/**
	 * Protected so that subclasses can pass this same instance to helpers such as LoginController.
	 */
	protected Pkcs11Common pkcs11Common = new Pkcs11Common();

	protected KeyAgreementAbstr() {
		super();
	}

	protected PKCS11 getCryptoki() {
		return this.pkcs11Common.getCryptoki();
	}

	protected Pkcs11Session getSession() {
		return this.pkcs11Common.getSession();
	}

	long getVirtualSlotCount() {
		return this.pkcs11Common.getVirtualSlotCount();
	}

	protected long getVirtualSlotId() {
		return this.pkcs11Common.getVirtualSlotId();
	}

	long getTheVirtualSlotId() {
		return this.pkcs11Common.getTheVirtualSlotId();
	}

	protected Pkcs11VirtualToken getVirtualToken() {
		return this.pkcs11Common.getVirtualToken();
	}

	protected void release() {
		this.pkcs11Common.release();
	}

	protected void setVirtualSlotId(long virtualSlotId) {
		this.pkcs11Common.setVirtualSlotId(virtualSlotId);
	}

	void login(String password) {
		this.pkcs11Common.login(password);
	}

	public abstract PeltelinProvider getProvider();

	/**
	 * A slot id of 0 counts as unset. Only then is the provider's token slot taken; any non-zero
	 * id is kept.
	 */
	public void initVirtualSlot() {
		if (this.getTheVirtualSlotId() == 0) {
			this.setVirtualSlotId(this.getProvider().getVirtualToken()
					.getVirtualSlotId());
		}
	}
}

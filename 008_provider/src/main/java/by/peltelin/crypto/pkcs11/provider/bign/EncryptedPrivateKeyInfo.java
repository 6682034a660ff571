package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.pkcs11.provider.LoginController;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Common;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Session;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.PrivateKeyHandleWrapper;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.Util;

import iaik.pkcs.pkcs11.parameters.BelPrivateKeyWrapEncrParams;
import iaik.pkcs.pkcs11.parameters.BelPrivateKeyWrapParams;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.PrivateKey;
import java.security.ProviderException;

/**
 * A token private key encrypted under a password: the form the token gives with the
 * password-based private key wrap (CKM_BEL_PRIVATE_KEY_WRAP) and takes back on unwrap, as AvToken
 * containers keep keys. The PBE algorithm and S-box are those of the soft token copies of the
 * universal store.
 */
public class EncryptedPrivateKeyInfo implements PKCS11Constants, BignExtensions {

	private static final long ITERATIONS = 1000L;

	private byte[] encrypted;

	private PrivateKeyHandleWrapper privateKey;

	private long virtualSlotId;

	public EncryptedPrivateKeyInfo(byte[] encrypted) {
		this.encrypted = encrypted.clone();
	}

	/**
	 * A key on its token, to be encrypted; the slot is the key's.
	 */
	public EncryptedPrivateKeyInfo(PrivateKeyHandleWrapper privateKey) {
		this.privateKey = privateKey;
		this.virtualSlotId = privateKey.getPrivateKey().getVirtualSlotId();
	}

	public void setVirtualSlotId(long virtualSlotId) {
		this.virtualSlotId = virtualSlotId;
	}

	/**
	 * Wraps the key under the password with a fresh salt from the token.
	 */
	public byte[] encrypt(final byte[] password) {
		final Pkcs11Common common = new Pkcs11Common(true);
		common.setVirtualSlotId(virtualSlotId);
		encrypted = (byte[]) LoginController.doReleasableAction(common, new LoginController.Action() {
			@Override
			public Object doAction() throws PKCS11Exception {
				byte[] salt = new byte[8];
				common.getCryptoki().C_GenerateRandom(common.getSession().getSessionId(), salt);
				BelPrivateKeyWrapParams params = new BelPrivateKeyWrapParams(password, new BelPrivateKeyWrapEncrParams(
						BignUtils.wrapSBlockOid(AvPKIExtensions.AvCSPBelPBEGost2814789ECB), salt, ITERATIONS,
						BignUtils.wrapSBlockOid(AvPKIExtensions.AvCSPOidGostSubstMailgov)));
				CK_MECHANISM mechanism = new CK_MECHANISM();
				mechanism.mechanism = CKM_BEL_PRIVATE_KEY_WRAP;
				mechanism.pParameter = params.getPKCS11ParamsObject();
				return common.getCryptoki().C_WrapKey(common.getSession().getSessionId(), mechanism, 0L,
						privateKey.getHandle());
			}
		});
		return encrypted.clone();
	}

	/**
	 * Puts the key back on the token of the virtual slot as a private token object with the label
	 * and a new CKA_ID.
	 */
	public PrivateKeyHandleWrapper decryptWrapped(final byte[] password, final String label) {
		final Pkcs11Common common = new Pkcs11Common(true);
		common.setVirtualSlotId(virtualSlotId);
		return (PrivateKeyHandleWrapper) LoginController.doReleasableAction(common, new LoginController.Action() {
			@Override
			public Object doAction() throws PKCS11Exception {
				CK_MECHANISM mechanism = new CK_MECHANISM();
				mechanism.mechanism = CKM_BEL_PRIVATE_KEY_WRAP;
				mechanism.pParameter = new BelPrivateKeyWrapParams(password, null).getPKCS11ParamsObject();
				TemplateBuilder tb = new TemplateBuilder();
				tb.append(CKA_CLASS, CKO_PRIVATE_KEY);
				tb.append(CKA_TOKEN, true);
				tb.append(CKA_PRIVATE, true);
				tb.append(CKA_SIGN, true);
				tb.append(CKA_DERIVE, true);
				tb.append(CKA_UNWRAP, true);
				tb.append(CKA_EXTRACTABLE, true);
				tb.append(CKA_LABEL, label);
				PKCS11 pkcs11 = common.getCryptoki();
				Pkcs11Session session = common.getSession();
				long handle = pkcs11.C_UnwrapKey(session.getSessionId(), mechanism, 0L, encrypted, tb.toCkAttributeArray());
				Pkcs11Tool.setAttributeValue(pkcs11, session, handle, CKA_ID,
						BignUtils.generatePrivateKeyId(pkcs11, session, handle));
				return new PrivateKeyHandleWrapper(handle,
						(PrivateKeyAbstr) getPrivateKey(pkcs11, session, common.getVirtualSlotId(), handle));
			}
		});
	}

	/**
	 * The provider's key object for a private key object on the token, by its key type, with its
	 * CKA_ID and label.
	 */
	public static PrivateKey getPrivateKey(PKCS11 pkcs11, Pkcs11Session session, long virtualSlotId, long handle)
			throws PKCS11Exception {
		int keyType = (int) Pkcs11Tool.getAttributeValueLong(pkcs11, session, handle, CKA_KEY_TYPE);
		byte[] id = Pkcs11Tool.getAttributeValueBLOB(pkcs11, session, handle, CKA_ID);
		PrivateKeyAbstr result;
		if (keyType == CKK_BIGN) {
			result = new PrivateKeyBign(virtualSlotId, id);
		} else if (keyType == CKK_BDS) {
			result = new PrivateKeyAvBds(virtualSlotId, id);
		} else if (keyType == CKK_BDS_WITH_HASH) {
			result = new PrivateKeyAvBdsHash(virtualSlotId, id);
		} else if (keyType == CKK_COMPOUND_BDS) {
			result = new PrivateKeyAvCompoundBds(virtualSlotId, id);
		} else if (keyType == CKK_COMPOUND_BDS_WITH_HASH) {
			result = new PrivateKeyAvCompoundBdsHash(virtualSlotId, id);
		} else if (keyType == CKK_BDH) {
			result = new PrivateKeyBdh(virtualSlotId, id);
		} else {
			throw new ProviderException("unsupported key type: " + Util.toHexLong(keyType));
		}
		String label = Pkcs11Tool.getAttributeValueString(pkcs11, session, handle, CKA_LABEL);
		if (label != null) {
			result.setLabel(label.toCharArray());
		}
		return result;
	}
}

/*
 * Computes a 4-byte MAC over streamed input on a PKCS#11 token by running C_SignInit, C_SignUpdate
 * and C_SignFinal with the CKM_GOST_28147_89_MAC mechanism and a GOST 28147-89 secret key.
 * engineInit checks the key, picks either a shared session id or the default session, refuses any
 * extra parameters and then opens the sign operation. The finalized flag records whether that
 * operation has been closed. doFinal, reset and failed updates set it, and the next update or
 * doFinal calls init again with the same key. Every token call runs inside a LoginController
 * action.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;
import by.peltelin.crypto.pkcs11.provider.LoginController;
import by.peltelin.crypto.pkcs11.provider.MacAbstr;
import by.peltelin.crypto.pkcs11.provider.Pkcs11SessionObject;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.provider.SharedSessionParameterSpec;

import iaik.pkcs.pkcs11.parameters.Parameters;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;

import sun.security.util.Debug;

public class MacGOST_28147_89 extends MacAbstr implements BignExtensions {

	/**
	 * Reported by engineGetMacLength; doFinal returns whatever C_SignFinal yields and does not
	 * compare its length with this value.
	 */
	private static final int MAC_LENGTH = 4;

	/**
	 * When this is null, engineUpdate skips the hex dump of the input even while Util.isDebug() is
	 * on.
	 */
	private static final Debug dataDebug = Debug.getInstance("avp11data");

	/**
	 * Set only by initAlgParameter, which stores nothing but null, so getMechanismParameter always
	 * passes a null pParameter.
	 */
	private Parameters parameter;

	private SecretKeyGOST_28147_89 secretKey;

	/**
	 * True once the token sign operation is closed; init clears it, and engineDoFinal, engineReset
	 * and failing updates set it.
	 */
	private boolean finalized = false;

	public MacGOST_28147_89() {

	}

	/**
	 * Runs init as an unreleasable action when needed, then runs C_SignFinal as a separate
	 * releasable action whose result becomes the MAC.
	 */
	@Override
	protected byte[] engineDoFinal() {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineFinal()");
		}
		// A second doFinal without any update in between starts the MAC again with the same key
		// and returns the MAC of the empty input.
		if (finalized) {
			LoginController.doUnreleasableAction(pkcs11Common, new LoginController.VoidAction() {
				public void doAction() throws PKCS11Exception {
					init();
				}
			});
		}
		try {
			return (byte[]) LoginController.doReleasableAction(pkcs11Common, new LoginController.Action() {

				public Object doAction() throws PKCS11Exception {
					return doFinal();
				}
			});
		} finally {
			// Set even when C_SignFinal throws, so the next update or doFinal re-runs init instead
			// of feeding a broken operation.
			finalized = true;
			if (Util.isDebug()) {
				Util.log(getClass().getName() + ".engineFinal() end");
			}
		}
	}

	private byte[] doFinal() throws PKCS11Exception {
		byte[] result = null;
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".doFinal(): before pkcs11 final");
		}
		result = getCryptoki().C_SignFinal(getSession().getSessionId());
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".doFinal(): after pkcs11 final");
		}
		return result;
	}

	/**
	 * Ends any open sign operation by finishing it and discarding the MAC bytes.
	 */
	private void doReset() throws PKCS11Exception {
		getCryptoki().C_SignFinal(getSession().getSessionId());
	}

	/**
	 * Failures are ignored because no operation may be open, for example on the first init or
	 * after a reset.
	 */
	private void finalizeOperation() {
		try {
			doReset();
		} catch (Exception e) {
			// no active operation to finish
		}
	}

	protected int engineGetMacLength() {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineGetMacLength()");
		}
		return MAC_LENGTH;
	}

	/**
	 * Order matters: the old operation is ended first, then the key is checked, the session is
	 * chosen, the parameters are checked, and only then C_SignInit runs. Because finalizeOperation
	 * comes before initKey, a rejected key still ends the earlier operation.
	 */
	@Override
	protected void engineInit(final Key key, AlgorithmParameterSpec paramSpec) throws InvalidKeyException,
			InvalidAlgorithmParameterException {

		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineInit(" + Util.getClassName(key) + ", " + paramSpec + ")");
		}

		finalizeOperation();

		initKey(key);

		if (paramSpec instanceof SharedSessionParameterSpec) {
			if (Util.isDebug()) {
				Util.log("using shared session");
			}

			SharedSessionParameterSpec ssps = (SharedSessionParameterSpec) paramSpec;

			if (ssps.isSessionValid()) {
				if (Util.isDebug()) {
					Util.log("specified shared session id: " + ssps.getSessionId());
				}

				this.sharedSessionId = ssps.getSessionId();
			} else {
				if (Util.isDebug()) {
					Util.log("creating new shared session");
				}

				// An invalid shared spec takes the id of the session this MAC is using.
				this.sharedSessionId = getSession().getSessionId();

				if (Util.isDebug()) {
					Util.log("created shared session id: " + this.sharedSessionId);
				}

				// Writes the id back into the caller's spec so that other objects given the same
				// spec can reuse this session.
				ssps.setSessionId(this.sharedSessionId);
			}

			// Only the wrapped spec is checked further, and it must be null.
			paramSpec = ssps.getInner();
		} else {
			// Clears any shared id left over from an earlier init.
			this.sharedSessionId = 0;
			if (Util.isDebug()) {
				Util.log("using default session");
			}
		}

		// Runs before the token is touched, so a non-null spec throws before any C_SignInit.
		initAlgParameter(paramSpec);

		LoginController.doUnreleasableAction(pkcs11Common, new LoginController.VoidAction() {

			public void doAction() throws PKCS11Exception {
				init();

			}
		});

	}

	private void initAlgParameter(AlgorithmParameterSpec paramSpec) throws InvalidAlgorithmParameterException {
		if (paramSpec != null) {
			throw new InvalidAlgorithmParameterException("Invalid algorithm parameter specification.");
		} else {
			this.parameter = null;
		}
	}

	/**
	 * Accepts only SecretKeyGOST_28147_89 instances; null or any other key type throws
	 * InvalidKeyException.
	 */
	private void initKey(Key key) throws InvalidKeyException {
		SecretKeyGOST_28147_89 result = null;
		if (key == null) {
			throw new InvalidKeyException("Secret key is null.");
		}
		if (key instanceof SecretKeyGOST_28147_89) {
			result = (SecretKeyGOST_28147_89) key;
		} else {
			throw new InvalidKeyException("Invalid secret key instance.");
		}
		this.secretKey = result;
	}

	private void init() throws PKCS11Exception {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".init()");
		}

		// Set first because getSessionKey records this slot id on the handle it builds.
		setVirtualSlotId(this.secretKey.getVirtualSlotId());

		Pkcs11SessionObject sessionSecretKey = getSessionKey(this.secretKey);

		CK_MECHANISM mechanism = new CK_MECHANISM();
		mechanism.mechanism = CKM_GOST_28147_89_MAC;
		mechanism.pParameter = getMechanismParameter();
		PKCS11 pkcs11 = getCryptoki();

		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".init(): before pkcs11 init");
		}

		pkcs11.C_SignInit(getSession().getSessionId(), mechanism, sessionSecretKey.getHandle());

		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".init(): after pkcs11 init");
			Util.log(getClass().getName() + ".init() done, session id: " + getSession().getSessionId());
		}

		this.finalized = false; // signal that finalization is needed...
	}

	private Object getMechanismParameter() {
		Object result = null;
		if (this.parameter != null) {
			result = this.parameter.getPKCS11ParamsObject();
		}
		return result;
	}

	/**
	 * A Pkcs11SessionKey already carries its token object and is used directly. Any other key is
	 * looked up on the token by its attribute template. PKCS11Exception is rethrown as
	 * ProviderException with the original as cause.
	 */
	private Pkcs11SessionObject getSessionKey(SecretKeyGOST_28147_89 secretKey) {
		if (secretKey instanceof Pkcs11SessionKey) {
			return ((Pkcs11SessionKey) secretKey).getPkcs11SessionObject();
		}
		Pkcs11SessionObject result = null;
		// Null is never an instance of Pkcs11SessionKey, so a null key falls through to this
		// check.
		if (secretKey == null) {
			throw new ProviderException("Secret key is null.");
		}

		if (Util.isDebug()) {
			Util.log("searching session key, id: " + ByteArrayUtil.toHexString(secretKey.getId()));
		}

		try {
			TemplateBuilder secretKeyTpl = secretKey.getCkTemplate();

			long secretKeyHandle = Pkcs11Tool.findObject(getCryptoki(), getSession(), secretKeyTpl.toCkAttributeArray());
			if (Util.isDebug()) {
				Util.log("secret key found, handle: " + secretKeyHandle);
			}

			// The lookup result is treated as "not found" when it is 0.
			if (secretKeyHandle == 0) {
				throw new ProviderException("Failed to find any secret key on token with the specified id.");
			}

			result = new Pkcs11SessionObject();
			result.setVirtualSlotId(getVirtualSlotId());
			result.setHandle(secretKeyHandle);

		} catch (PKCS11Exception e) {
			ProviderException e1 = new ProviderException(e.getMessage());
			e1.initCause(e);
			throw e1;
		}

		Util.log("looking for secret key end");

		return result;
	}

	/**
	 * After the open operation is finished and the object is released, finalized stays true, so
	 * the next update starts a new MAC with the same key.
	 */
	@Override
	protected void engineReset() {

		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineReset()");
		}

		finalizeOperation();
		finalized = true;
		release();

		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineReset() end");
		}
	}

	@Override
	protected void engineUpdate(byte input) {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineUpdate(byte)");
		}
		// Wraps the byte in a one-element array and reuses the array path.
		engineUpdate(new byte[] { input }, 0, 1);
	}

	@Override
	protected void engineUpdate(final byte[] data, final int offset, final int length) {

		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineUpdate(data, " + offset + ", " + length + ")");
		}

		// After doFinal or reset, new input starts a fresh MAC with the key from the last
		// engineInit.
		if (finalized) {
			LoginController.doUnreleasableAction(pkcs11Common, new LoginController.VoidAction() {
				public void doAction() throws PKCS11Exception {
					init();
				}
			});
		}

		LoginController.doUnreleasableAction(pkcs11Common, new LoginController.VoidAction() {
			public void doAction() throws PKCS11Exception {
				if (Util.isDebug()) {
					Util.log(getClass().getName() + ".engineUpdate(): before pkcs11 update");
					if (dataDebug != null) {
						Util.log(dataDebug, getClass().getName() + ".engineUpdate(): data="
								+ ByteArrayUtil.toHexString(data, offset, length));
					}
				}
				getCryptoki().C_SignUpdate(getSession().getSessionId(), data, offset, length);
				if (Util.isDebug()) {
					Util.log(getClass().getName() + ".engineUpdate(): after pkcs11 update");
				}
			}

			// Marks the operation as closed when the token call fails, so the next use re-runs
			// init.
			@Override
			public boolean handleException(PKCS11Exception e) {
				finalized = true;
				return true;
			}

			@Override
			public void cleanUp() throws Exception {
				doReset();
				finalized = true;
			}
		});

		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineUpdate(data, " + offset + ", " + length + ") end");
		}
	}

}

/*
 * Computes a 32-byte MAC on a PKCS#11 token with the CKM_BELT_HMAC mechanism and exposes it
 * through the MacAbstr engine methods. engineInit checks the key and the empty parameters, closes
 * any sign operation still open, and opens a new one with C_SignInit. engineUpdate feeds bytes
 * through C_SignUpdate, and engineDoFinal ends the operation with C_SignFinal. The finalized flag
 * links these calls: a final, a reset or a failed update sets it, and the next update or final
 * first runs C_SignInit again, so one Mac object can be reused without calling init again.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;
import by.peltelin.crypto.pkcs11.provider.LoginController;
import by.peltelin.crypto.pkcs11.provider.MacAbstr;
import by.peltelin.crypto.pkcs11.provider.Pkcs11SessionObject;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.SecretKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.Util;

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

public class HMacBelT extends MacAbstr implements BignExtensions {

	private static final Debug dataDebug = Debug.getInstance("avp11data");
	/**
	 * This is the byte length reported by engineGetMacLength; nothing compares it with the length
	 * of what C_SignFinal returns.
	 */
	private static final int MAC_LENGTH = 32;

	/**
	 * initAlgParameter only ever sets this to null, so getMechanismParameter gives C_SignInit no
	 * mechanism parameter.
	 */
	private Parameters parameter;
	private SecretKeyGeneric secretKey;
	/**
	 * True when this object has no sign operation open on its session; init clears it, and a
	 * final, a reset or a failed update sets it.
	 */
	private boolean finalized = false;

	@Override
	protected byte[] engineDoFinal() {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineFinal()");
		}
		// After a completed or failed final, no operation is open on the token, so C_SignInit
		// runs again first and the result is the MAC of the empty input.
		if (finalized) { // start again with C_SignInit
			LoginController.doUnreleasableAction(pkcs11Common, new LoginController.VoidAction() {

				@Override
				public void doAction() throws PKCS11Exception {
					HMacBelT.this.init();
				}
			});
		}
		try {
			return (byte[]) LoginController.doReleasableAction(pkcs11Common, new LoginController.Action() {

				@Override
				public Object doAction() throws PKCS11Exception {
					return HMacBelT.this.doFinal();
				}
			});
		} finally {
			// This is set even when C_SignFinal throws, because a failed final also ends the
			// token's operation, so the next call must start with C_SignInit.
			finalized = true;
			if (Util.isDebug()) {
				Util.log(getClass().getName() + ".engineFinal() end");
			}
		}
	}

	private byte[] doFinal() throws PKCS11Exception {
		byte[] result = null;
		Util.log(getClass().getName() + ".engineUpdate(): before pkcs11 final");
		result = getCryptoki().C_SignFinal(getSession().getSessionId());
		Util.log(getClass().getName() + ".engineUpdate(): after pkcs11 final");
		return result;
	}

	/**
	 * Ends an open sign operation by requesting its final value and discarding it; with no
	 * operation active, the token call raises a PKCS11Exception.
	 */
	private void doReset() throws PKCS11Exception {
		getCryptoki().C_SignFinal(getSession().getSessionId());
	}

	/**
	 * Every error is swallowed so this can run before the first init or after a final, when there
	 * is no operation to close.
	 */
	private void finalizeOperation() {
		try {
			doReset();
		} catch (Exception e) {
			// ignore
		}
	}

	@Override
	protected int engineGetMacLength() {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineGetMacLength()");
		}
		return MAC_LENGTH;
	}

	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec params) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineInit(" + Util.getClassName(key) + ", " + params + ")");
		}
		// Closes any operation left open by an earlier init, since C_SignInit on a session with an
		// active operation would fail.
		finalizeOperation();

		initKey(key);
		initAlgParameter(params);
		LoginController.doUnreleasableAction(pkcs11Common, new LoginController.VoidAction() {

			@Override
			public void doAction() throws PKCS11Exception {
				HMacBelT.this.init();
			}
		});
	}

	private void initAlgParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
		if (params != null) {
			throw new InvalidAlgorithmParameterException("Invalid algorithm parameter specification.");
		}
		parameter = null;
	}

	/**
	 * Only SecretKeyGeneric is accepted; a null key or any other Key type is rejected before the
	 * token is touched.
	 */
	private void initKey(Key key) throws InvalidKeyException {
		SecretKeyGeneric result = null;
		if (key == null) {
			throw new InvalidKeyException("Secret key is null.");
		}
		if (key instanceof SecretKeyGeneric) {
			result = (SecretKeyGeneric) key;
		} else {
			throw new InvalidKeyException("Invalid secret key instance.");
		}
		secretKey = result;
	}

	private void init() throws PKCS11Exception {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".init()");
		}

		// This runs before getSessionKey, whose search result records getVirtualSlotId().
		setVirtualSlotId(secretKey.getVirtualSlotId());
		Pkcs11SessionObject sessionSecretKey = getSessionKey(secretKey);

		CK_MECHANISM mechanism = new CK_MECHANISM();
		mechanism.mechanism = CKM_BELT_HMAC;
		mechanism.pParameter = getMechanismParameter();

		PKCS11 pkcs11 = getCryptoki();
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".init(): before pkcs11 init");
		}
		// From here until C_SignFinal, the session holds an open sign operation bound to this key
		// handle.
		pkcs11.C_SignInit(getSession().getSessionId(), mechanism, sessionSecretKey.getHandle());

		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".init(): after pkcs11 init");
			Util.log(getClass().getName() + ".init() done, session id: " + getSession().getSessionId());
		}
		finalized = false;
	}

	private Object getMechanismParameter() {
		Object result = null;
		if (parameter != null) {
			result = parameter.getPKCS11ParamsObject();
		}
		return result;
	}

	/**
	 * Resolves the key to a token handle. A Pkcs11SessionKey already carries its object, and any
	 * other key is found by searching the token with its attribute template. A handle of 0 means
	 * no match and raises ProviderException; token errors are wrapped in ProviderException too.
	 */
	private Pkcs11SessionObject getSessionKey(SecretKeyAbstr secretKey) {
		if (secretKey instanceof Pkcs11SessionKey) {
			return ((Pkcs11SessionKey) secretKey).getPkcs11SessionObject();
		}

		Pkcs11SessionObject result = null;
		// A null key reaches this check because instanceof is false for null.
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

	@Override
	protected void engineReset() {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineReset()");
		}

		// Ends any open operation and marks the object finalized, so the next update or final runs
		// C_SignInit again with the same key.
		finalizeOperation();
		finalized = true;
		release();
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineReset() end");
		}
	}

	@Override
	protected void engineUpdate(byte b) {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineUpdate(byte)");
		}
		// A single byte goes through the array path, so the finalized check and the error handling
		// are in one place.
		engineUpdate(new byte[] { b }, 0, 1);
	}

	@Override
	protected void engineUpdate(final byte[] data, final int offset, final int length) {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineUpdate(data, " + offset + ", " + length + ")");
		}
		// Reopens the operation after a final or reset; the next MAC then covers only the data
		// given from this point on.
		if (finalized) {
			LoginController.doUnreleasableAction(pkcs11Common, new LoginController.VoidAction() {

				@Override
				public void doAction() throws PKCS11Exception {
					HMacBelT.this.init();
				}
			});
		}
		LoginController.doUnreleasableAction(pkcs11Common, new LoginController.VoidAction() {

			@Override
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
					Util.log(getClass().getName() + ".engineUpdate(): before pkcs11 update");
				}
			}

			@Override
			public boolean handleException(PKCS11Exception e) {
				// Marks the failed operation as ended, so the next update or final starts with
				// C_SignInit instead of continuing it.
				finalized = true;
				return true;
			}

			@Override
			public void cleanUp() throws Exception {
				// Closes the token operation and marks it ended, matching the state engineDoFinal
				// leaves.
				doReset();
				finalized = true;
			}

		});

		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineUpdate(data, " + offset + ", " + length + ") end");
		}
	}

}

/*
 * Computes a BelT MAC of a fixed 8 bytes on a PKCS#11 token by running the token's sign operation
 * (C_SignInit, C_SignUpdate, C_SignFinal) with CKM_BELT_MAC. engineInit accepts only a
 * SecretKeyBelT and no algorithm parameter, optionally binds to a shared session, ends any pending
 * operation and then opens a new one. The finalized flag records that no operation is open after
 * doFinal, reset or a failed update. The next update or doFinal calls init again with the same
 * key. Every token call runs inside a LoginController action: doFinal as a releasable action, and
 * init and update as unreleasable ones.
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

public class MacBelT extends MacAbstr implements BignExtensions {

	private static final int MAC_LENGTH = 8;  // algorithm is not configurable, output is 64 bits
	
	/**
	 * Separate debug channel for logging raw input bytes; it is checked for null before use, so
	 * data is logged only when this channel is available.
	 */
	private static final Debug dataDebug = Debug.getInstance("avp11data");
	
	private SecretKeyBelT secretKey;
	private Parameters parameter;
	/**
	 * Set to false only when init succeeds; set to true by doFinal, engineReset and a failed or
	 * cleaned-up update.
	 */
	private boolean finalized = false;
	
	
	/**
	 * After a final call, a second doFinal with no update in between restarts the MAC with the
	 * same key and returns the MAC of an empty message.
	 */
	protected byte[] engineDoFinal() {
		
		if(Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineFinal()");
		}
		
		// The restart reuses the key stored in secretKey by the last engineInit.
		if(finalized) {
			LoginController.doUnreleasableAction(pkcs11Common, new LoginController.VoidAction() {
				
				public void doAction() throws PKCS11Exception {
					init();
				}
			});
		}
		
		try {
			return (byte[])LoginController.doReleasableAction(pkcs11Common, new LoginController.Action() {

				public Object doAction() throws PKCS11Exception {
					return doFinal();
				}
			});
		} finally {
			// Set in finally, so even a failed C_SignFinal leaves the next update or doFinal to
			// start a new operation instead of continuing the old one.
			finalized = true;
			if(Util.isDebug()) {
				Util.log(this.getClass().getName() + ".engineFinal() end");
			}
		}
	}

	private byte[] doFinal() throws PKCS11Exception {

		byte[] result = null;
		Util.log(this.getClass().getName() + ".engineUpdate(): before pkcs11 final");
		// C_SignFinal returns the MAC bytes and ends the token's sign operation on this session.
		result = getCryptoki().C_SignFinal(getSession().getSessionId());
		Util.log(this.getClass().getName() + ".engineUpdate(): after pkcs11 final");
		return result;
	}

	/**
	 * Ends the open sign operation through C_SignFinal and discards the MAC it returns.
	 */
	private void doReset() throws PKCS11Exception {
		// finish the pending operation, discarding its result
		getCryptoki().C_SignFinal(getSession().getSessionId());
	}

	/**
	 * Any exception is swallowed, so a missing or already finished operation does not stop
	 * engineInit or engineReset.
	 */
	private void finalizeOperation() {
		try {
			doReset();
		} catch (Exception e) {
		}
	}

	protected int engineGetMacLength() {
		
		if(Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineGetMacLength()");
		}
		
		return MAC_LENGTH;
	}

	protected void engineInit(Key key, AlgorithmParameterSpec params) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		
		if(Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineInit(" + Util.getClassName(key) + ", " + params + ")");
		}
		
		// Any operation started under the previous key is closed before the new key is taken.
		finalizeOperation();
		
		initKey(key);
		
		if(params instanceof SharedSessionParameterSpec) {
			
			if(Util.isDebug()) {
				Util.log("using shared session");
			}

			SharedSessionParameterSpec ssps = (SharedSessionParameterSpec)params;
			// A valid id in the spec selects that session. Otherwise the current session's id is
			// used and written back into the spec, which then carries it.
			if(ssps.isSessionValid()) {
				if(Util.isDebug()) {
					Util.log("specified shared session id: " + ssps.getSessionId());
				}
				sharedSessionId = ssps.getSessionId();
			} else {
				if(Util.isDebug()) {
					Util.log("creating new shared session");
				}
				sharedSessionId = getSession().getSessionId();
				if(Util.isDebug()) {
					Util.log("created shared session id: " + sharedSessionId);
				}
				ssps.setSessionId(sharedSessionId);
			}
			// Only the inner spec goes on to validation, and it must be null.
			params = ssps.getInner();
			
		} else {
			// Zero marks that no shared session id is set.
			sharedSessionId = 0;
			if(Util.isDebug()) {
				Util.log("using default session");
			}
		}

		initAlgParameter(params);
		
		LoginController.doUnreleasableAction(pkcs11Common, new LoginController.VoidAction() {
			
			public void doAction() throws PKCS11Exception {
				init();
			}
		});
	}

	/**
	 * Every non-null spec is rejected, so parameter is always null and getMechanismParameter
	 * passes no mechanism parameter to C_SignInit.
	 */
	private void initAlgParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {

		// algorithm is not configurable
		if (params != null) {
			throw new InvalidAlgorithmParameterException("Invalid algorithm parameter specification.");
		} else {
			parameter = null;
		}
	}

	/**
	 * Only a SecretKeyBelT is accepted; null and any other key type throw InvalidKeyException.
	 */
	private void initKey(Key key) throws InvalidKeyException {
		
		SecretKeyBelT result = null;
		
		if (key == null) {
			throw new InvalidKeyException("Secret key is null.");
		} else if (key instanceof SecretKeyBelT) {
			result = (SecretKeyBelT) key;
		} else {
			throw new InvalidKeyException("Invalid secret key instance.");
		}
		
		secretKey = result;
	}

	/**
	 * Sets the virtual slot from the key, resolves the key's token handle and starts C_SignInit
	 * with CKM_BELT_MAC. finalized is cleared only after C_SignInit returns, so a failed start
	 * leaves the flag as it was.
	 */
	private void init() throws PKCS11Exception {
		
		if(Util.isDebug()) {
			Util.log(this.getClass().getName() + ".init()");
		}
		
		setVirtualSlotId(secretKey.getVirtualSlotId());

		Pkcs11SessionObject sessionSecretKey = getSessionKey(secretKey);

		CK_MECHANISM mechanism = new CK_MECHANISM();
		mechanism.mechanism = CKM_BELT_MAC;
		mechanism.pParameter = getMechanismParameter();
		
		PKCS11 pkcs11 = getCryptoki();
		if(Util.isDebug()) {
			Util.log(this.getClass().getName() + ".init(): before pkcs11 init");
		}
		pkcs11.C_SignInit(getSession().getSessionId(), mechanism, sessionSecretKey.getHandle());
		if(Util.isDebug()) {
			Util.log(this.getClass().getName() + ".init(): after pkcs11 init");
			Util.log(this.getClass().getName() + ".init() done, session id: " + getSession().getSessionId());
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
	 * A session key already holds its handle and needs no lookup. Any other key is searched on the
	 * token by its attribute template. Handle 0 means nothing matched and throws
	 * ProviderException. A PKCS11Exception from the search is wrapped with its cause.
	 */
	private Pkcs11SessionObject getSessionKey(SecretKeyAbstr secretKey) {
		
		if(secretKey instanceof Pkcs11SessionKey) {
			return ((Pkcs11SessionKey)secretKey).getPkcs11SessionObject();
		}

		Pkcs11SessionObject result = null;
		long secretKeyHandle;

		if (secretKey == null) {
			throw new ProviderException("Secret key is null.");
		}
		
		if(Util.isDebug()) {
			Util.log("searching session key, id: " + ByteArrayUtil.toHexString(secretKey.getId()));
		}
		
		try {

			TemplateBuilder secretKeyTpl = secretKey.getCkTemplate();
			secretKeyHandle = Pkcs11Tool.findObject(getCryptoki(), getSession(), secretKeyTpl.toCkAttributeArray());
			if(Util.isDebug()) {
				Util.log("secret key found, handle: " + secretKeyHandle);
			}
			if (secretKeyHandle == 0) {
				throw new ProviderException(
						"Failed to find any secret key on token with the specified id.");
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
	 * Ends the open operation, marks it finished and calls release; a later update or doFinal
	 * restarts it through init with the same key.
	 */
	protected void engineReset() {
		
		if(Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineReset()");
		}
		
		finalizeOperation();
		finalized = true;
		release();
		
		if(Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineReset() end");
		}
	}

	protected void engineUpdate(byte b) {
		
		if(Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineUpdate(byte)");
		}
		
		// A single byte is routed through the array overload as a one-byte array.
		engineUpdate(new byte[] { b }, 0, 1);
	}

	protected void engineUpdate(final byte[] data, final int offset, final int length) {
		
		if(Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineUpdate(data, " + offset + ", " + length + ")");
		}
		
        // After doFinal or reset, the operation is opened again before the data is fed, so the
        // next MAC covers only data given from here on.
        if (finalized) {
        	
            LoginController.doUnreleasableAction(pkcs11Common, new LoginController.VoidAction() {
    			
    			public void doAction() throws PKCS11Exception {
    				init();
    			}
    		});
        }
		
		LoginController.doUnreleasableAction(pkcs11Common, new LoginController.VoidAction() {
			
			public void doAction() throws PKCS11Exception {
				
				if(Util.isDebug()) {
					Util.log(getClass().getName() + ".engineUpdate(): before pkcs11 update");
					if(dataDebug != null) {
						Util.log(dataDebug, getClass().getName() + ".engineUpdate(): data=" + ByteArrayUtil.toHexString(data, offset, length));
					}
				}
				
				getCryptoki().C_SignUpdate(getSession().getSessionId(), data, offset, length);
				
				if(Util.isDebug()) {
					Util.log(getClass().getName() + ".engineUpdate(): before pkcs11 update");
				}
			}
			
			// A failed C_SignUpdate marks the operation finished, so the next update or doFinal
			// restarts it instead of continuing a broken one.
			public boolean handleException(PKCS11Exception e) {
				
				finalized = true;
				
				return true;
			}
			
			// When LoginController calls this, the token operation is ended through doReset and
			// marked finished, so it must be opened again before more data.
			public void cleanUp() throws Exception {
				
				doReset();
				
				finalized = true;
			}
		});
		
		if(Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineUpdate(data, " + offset + ", " + length + ") end");
		}
	}
}

/*
 * Implements a javax.crypto cipher engine for GOST 28147-89 that encrypts and decrypts on a
 * PKCS#11 token through the IAIK wrapper, with PKCS#5 padding handled in software. engineInit
 * records the mode and key, picks either a shared or the default session, and finds the key handle
 * on the token. It then lets the subclass parse the parameters and starts C_EncryptInit or
 * C_DecryptInit. Updates send the token whole blocks and keep any partial trailing block; when
 * decrypting with padding they also hold back up to two blocks of output so doFinal can strip the
 * pad. doFinal, and any failed update, clears the initialized flag; the next update then rebuilds
 * the token operation from the stored mode, key and parameters through ensureInitialized. Wrap and
 * unwrap modes only resolve the key handle.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.PeltelinExtensions;
import by.peltelin.crypto.pkcs11.provider.bign.Pkcs11SessionKey;
import by.peltelin.crypto.provider.CipherParameterOID;
import by.peltelin.crypto.provider.SharedSessionParameterSpec;

import iaik.pkcs.pkcs11.parameters.AvGostIVParameter;
import iaik.pkcs.pkcs11.parameters.Parameters;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.text.MessageFormat;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import sun.security.util.Debug;

/**
 * Subclasses supply the mechanism code and the parameter parsing; getMechanismParameter and
 * engineGetIV read whatever Parameters object is stored through setCipherParameter.
 */
public abstract class CipherGOST_28147_89 extends CipherAbstr
    implements PKCS11Constants, PeltelinExtensions {
	/**
	 * Debug.getInstance returns null unless the JDK security debug option enables "avp11data";
	 * only then are hex dumps of the input and output data logged.
	 */
	private static final Debug dataDebug = Debug.getInstance("avp11data");  //$NON-NLS-1$
	
    /**
     * Number of blocks held back when decrypting with padding; it is also the number of extra
     * blocks added to the output-size estimate.
     */
    private final static int PAD_DATA_BLOCKS_NUMBER = 2;
    
    private final static int BLOCK_SIZE = 8;
    
    /**
     * Set by engineSetPadding and false by default; it is read on every update and doFinal rather
     * than fixed at init.
     */
    private boolean paddingEnabled;
    
    /** Mode with which the cipher has been initialized. */
    private int opMode;
    
    /**
     * Set by the subclass during init; it supplies the CK_MECHANISM parameter and the IV reported
     * by engineGetIV.
     */
    private Parameters cipherParameter;
    
    /** The current secret key */
    private SecretKeyAbstr secretKey;
    
    /** Wrapper object for the secret key (PKCS#11 object) */
    private Pkcs11SessionObject sessionSecretKey;
    
    /**
     * Input bytes past the last whole block when padding is on, so fewer than 8; they are
     * prepended to the next update or to doFinal.
     */
    private byte[] extraDataBuffered;
    
    /**
     * Decrypted bytes held back when decrypting with padding, at most 16; doFinal joins them with
     * the final output before unpadding.
     */
    private byte[] padDataBuffered;
    
    /**
     * True once the token has accepted an update; doFinalInner uses it to decide whether certain
     * final errors mean empty output.
     */
    private boolean anyDataProcessed;
    
    /**
     * True while a token encrypt or decrypt operation is active (set by init or by reInitialize);
     * when false, the next update restarts the operation.
     */
    private boolean operationInitialized;
    
    protected CipherGOST_28147_89() {
    	super();
    }
    
    private boolean isOperationInitialized() {
    	return this.operationInitialized;
    }
    
    private void setOperationInitialized(boolean operationInitialized) {
    	this.operationInitialized = operationInitialized;
    }
    
    /**
     * Called before every token update. When the flag is clear (after doFinal, a failed update or
     * a failed no-parameter init), it releases session state and rebuilds the operation from the
     * stored mode, key and cipher parameters, so the same object can be reused without another
     * init.
     */
    protected void ensureInitialized() throws PKCS11Exception {
    	if (!this.isOperationInitialized()) {
    		this.finalizeOperation();
    		this.release();
	        this.reInitialize();
	    }
    }
    
    /**
     * Ends an active token encrypt or decrypt operation, discarding its output and any
     * PKCS11Exception; it does nothing while the initialized flag is clear.
     */
    private void finalizeOperation() {
    	try {
    		if (this.isOperationInitialized()) {
	    		if (this.isEncryptMode()) {
	    			this.getCryptoki().C_EncryptFinal(this.getSession().getSessionId());
	    		} else if (this.isDecryptMode()) {
	    			this.getCryptoki().C_DecryptFinal(this.getSession().getSessionId());
	    		}
    		}
    	} catch (PKCS11Exception e) {
    		// skip error - in any case this finalize is performed internally
    	}
    }
    
    /**
     * Repeats the tail of engineInit without parsing parameters again: the cipherParameter from
     * the last init supplies the mechanism parameter. Wrap and unwrap modes only resolve the key
     * handle and leave the flag unchanged. If init never ran, opMode is 0, which matches none of
     * the four modes, so nothing happens.
     */
    private void reInitialize() throws PKCS11Exception {
    	if (this.isEncryptMode() || this.isDecryptMode()) {
    		if (this.getSecretKey() == null) {
    			throw new ProviderException("Secret key is null."); //$NON-NLS-1$
    		}
    		this.setSessionSecretKey(this.getSessionKey(this.getSecretKey()));
    		this.initialize();
    		this.setOperationInitialized(true);
	    } else if (this.isWrapMode() || this.isUnwrapMode()) {
	    	this.setSessionSecretKey(this.getSessionKey(this.getSecretKey()));
	    }
	}

	private void setAnyDataProcessed(boolean processed) {
        this.anyDataProcessed = processed;
    }
    
    private boolean isAnyDataProcessed() {
        return this.anyDataProcessed;
    }
    
    /** Set the mode the cipher has been initialized with */
    private void setOperationMode(int opmode) {
        this.opMode = opmode;
    }
    
    /** Get the mode the cipher has been initialized with */
    private int getOperationMode() {
        return this.opMode;
    }
    
    protected void setSessionSecretKey(Pkcs11SessionObject sessionSecretKey) {
        this.sessionSecretKey = sessionSecretKey;
    }
    
    protected Pkcs11SessionObject getSessionSecretKey() {
        return this.sessionSecretKey;
    }

    protected void setSecretKey(SecretKeyAbstr secretKey) {
        this.secretKey = secretKey;
    }
    
    private SecretKeyAbstr getSecretKey() {
        return this.secretKey;
    }
    
    private void setPaddingEnabled(boolean paddingEnabled) {
    	this.paddingEnabled = paddingEnabled;
    }
    
    private boolean isPaddingEnabled() {
    	return this.paddingEnabled;
    }
    
    /**
     * Mode selection is not supported: every call logs and then fails with an unchecked exception.
     */
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineMode(" + mode + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		throw new UnsupportedOperationException();
	}
    
	/**
	 * Matching is case-sensitive. Null or "NoPadding" disables padding and "PKCS5Padding" enables
	 * software PKCS#5 padding; any other name, for example "pkcs5padding", throws
	 * NoSuchPaddingException.
	 */
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineSetPadding(" + padding + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		boolean result = false;
		if (padding == null) {
			result = false;
		} else if (padding.equals("NoPadding")) {
			result = false;
		} else if (padding.equals("PKCS5Padding")) {
			result = true;
		} else {
			throw new NoSuchPaddingException("Unsupported padding algorithm."); //$NON-NLS-1$
		}
		
		this.setPaddingEnabled(result);
	}

	protected int engineGetBlockSize() {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineGetBlockSize()"); //$NON-NLS-1$
		}

		return BLOCK_SIZE;
	}
	
	protected int engineGetOutputSize(int length) {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineGetOutputSize(" + length + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		int blockSize = this.engineGetBlockSize();
		
		if (blockSize == 0) {
			return 0;
		}
		// Counts the pending input tail and the held-back decrypted bytes along with the new
		// length, since update or doFinal may emit those too.
		int buffered = 0;
		if (this.getExtraDataBuffered() != null) {
			buffered += this.getExtraDataBuffered().length;
		}
		if (this.getPadDataBuffered() != null) {
			buffered += this.getPadDataBuffered().length;
		}
		// Room for the input and buffered bytes plus two extra blocks. Example: 13 bytes gives (1 + 2) * 8 = 24.
		return ((length + buffered) / blockSize + PAD_DATA_BLOCKS_NUMBER) * blockSize;
	}
	
	/**
	 * Only an AvGostIVParameter yields an IV; with no parameters, or any other Parameters type,
	 * the result is null.
	 */
	protected byte[] engineGetIV() {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineGetIV()"); //$NON-NLS-1$
		}
		
		byte[] result = null;
		
		Parameters param = this.getCipherParameter(); 
		
		if (param == null) {
			result = null;
		} else if (param instanceof AvGostIVParameter) {
			result = ((AvGostIVParameter)param).getIV();
		}
		
		return result;
	}

	/**
	 * Returns null whatever was passed to init, so parameters cannot be read back from this engine
	 * as an AlgorithmParameters object.
	 */
	protected AlgorithmParameters engineGetParameters() {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineGetParameters()"); //$NON-NLS-1$
		}
		
		return null;
	}

	/**
	 * Returns 0 for any key without looking at it.
	 */
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineGetKeySize(" + Util.getClassName(key) + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		return 0;
	}
	
	/**
	 * The steps run in a fixed order. First the previous session state and buffers are dropped;
	 * then the mode and key are checked, which also records the key's virtual slot. Next the
	 * session is chosen, the key handle resolved, the parameter parsed by the subclass, and the
	 * token operation started. Any failure releases state and propagates, with PKCS11Exception
	 * wrapped in ProviderException. The flag is set only after every step succeeds.
	 */
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec parameter, SecureRandom random)
	        throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineInit(" + opmode + ", " + Util.getClassName(key) + ", " + parameter + ", " + Util.getClassName(random) + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
        
        try {
        	this.release();
        	
        	this.cleanAnyBufferedData();
        	
            this.initOperationMode(opmode);
            this.initSecretKey(key);
            
            // A SharedSessionParameterSpec wraps the real spec and carries a session id, so
            // several ciphers can work in one session. A spec without a valid id receives this
            // cipher's current session id, so it can be handed on to the next cipher.
            if (parameter instanceof SharedSessionParameterSpec) {
            	if (Util.isDebug()) {
					Util.log("using shared session"); //$NON-NLS-1$
				}
            	
            	SharedSessionParameterSpec sharedSessionSpec = (SharedSessionParameterSpec) parameter;
            	if (sharedSessionSpec.isSessionValid()) {
            		if (Util.isDebug()) {
    					Util.log("specified shared session id: " + sharedSessionSpec.getSessionId()); //$NON-NLS-1$
    				}
            		this.sharedSessionId = sharedSessionSpec.getSessionId();
            	} else {
            		if (Util.isDebug()) {
    					Util.log("creating new shared session"); //$NON-NLS-1$
    				}
            		this.sharedSessionId = this.getSession().getSessionId();
            		if (Util.isDebug()) {
    					Util.log("created shared session id: " + this.sharedSessionId); //$NON-NLS-1$
    				}
            		sharedSessionSpec.setSessionId(this.sharedSessionId);
            	}
            	// From here on the subclass sees only the inner spec.
            	parameter = sharedSessionSpec.getInner();
            } else {
            	// 0 marks the default, non-shared session path.
            	this.sharedSessionId = 0L;
            	if (Util.isDebug()) {
					Util.log("using default session"); //$NON-NLS-1$
				}
            }
            // The key handle is looked up only after the session is chosen, because getSessionKey
            // searches through getSession().
            this.setSessionSecretKey(this.getSessionKey(this.secretKey));
            // The subclass must parse the parameter before initialize, which reads the mechanism
            // parameter from cipherParameter.
            this.initCipherParameterSpec(parameter);
            this.initialize();
        } catch (PKCS11Exception e) {
        	this.release();
            ProviderException e1 = new ProviderException(e.getMessage());
            e1.initCause(e);
            throw e1;
        } catch (InvalidKeyException e) {
        	this.release();
        	throw e;
        } catch (InvalidAlgorithmParameterException e) {
        	this.release();
            throw e;
        } catch (ProviderException e) {
        	this.release();
        	throw e;
        }
        this.setOperationInitialized(true);
	}
	
	/**
	 * Passes a null spec to the full init. Because this overload cannot throw
	 * InvalidAlgorithmParameterException, a subclass that rejects null parameters surfaces here as
	 * an unchecked ProviderException, after state is released and the flag cleared.
	 */
	protected void engineInit(int opmode, Key key, SecureRandom random)
	        throws InvalidKeyException {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineInit(" + opmode + ", " + Util.getClassName(key) + ", " + Util.getClassName(random) + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		
		try {
			this.engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
		} catch (InvalidAlgorithmParameterException e) {
        	this.release();
            this.setOperationInitialized(false);
			ProviderException e1 = new ProviderException(e.getMessage());
        	e1.initCause(e);
        	throw e1;
		}
	}
	
	/**
	 * Converts the AlgorithmParameters to a CipherParameterOID spec, and a null argument to a null
	 * spec. A conversion failure is rethrown as InvalidAlgorithmParameterException with the
	 * original cause kept.
	 */
	protected void engineInit(int opmode, Key key, AlgorithmParameters parameter, SecureRandom random)
	        throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineInit(" + opmode + ", " + Util.getClassName(key) + ", " + parameter + ", " + Util.getClassName(random) + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		
		try {
			this.engineInit(opmode, key, parameter == null ? (AlgorithmParameterSpec) null
					: parameter.getParameterSpec(CipherParameterOID.class), random);
		} catch (InvalidParameterSpecException e) {
			throw new InvalidAlgorithmParameterException(e.getMessage(), e);
		}
	}
	
	/**
	 * Accepts only the four javax.crypto.Cipher mode constants (1 to 4). Any other value, for
	 * example 0 or 5, throws ProviderException, which engineInit answers by releasing state and
	 * rethrowing.
	 */
	private void initOperationMode(int opmode) {
        int result = 0;
        
        if (opmode == Cipher.ENCRYPT_MODE) {
            result = Cipher.ENCRYPT_MODE;
        } else if (opmode == Cipher.DECRYPT_MODE) {
            result = Cipher.DECRYPT_MODE;
        } else if (opmode == Cipher.WRAP_MODE) {
            result = Cipher.WRAP_MODE;
        } else if (opmode == Cipher.UNWRAP_MODE) {
            result = Cipher.UNWRAP_MODE;
        } else {
        	throw new ProviderException("Invalid operation mode."); //$NON-NLS-1$
        }
        
        // save
        this.setOperationMode(result);
    }
    
    /**
     * Only SecretKeyGOST_28147_89 instances are accepted. The key's virtual slot id is stored on
     * the cipher before any session is requested, and getSessionKey later copies it into the
     * wrapper it builds.
     */
    protected void initSecretKey(Key key) throws InvalidKeyException, PKCS11Exception {
        SecretKeyGOST_28147_89 result = null;
        
        if (key instanceof SecretKeyGOST_28147_89) {
            result = (SecretKeyGOST_28147_89)key;
            // save virtual slot number
            this.setVirtualSlotId(result.getVirtualSlotId());
            this.setSecretKey(result);
        } else {
            throw new InvalidKeyException("Invalid secret key instance."); //$NON-NLS-1$
        }
    }
	
	/**
	 * Receives the spec as unwrapped by engineInit, possibly null; it runs after the key handle is
	 * resolved and before the token operation starts.
	 */
	protected abstract void initCipherParameterSpec(AlgorithmParameterSpec parameter) throws InvalidAlgorithmParameterException;
	
	protected void setCipherParameter(Parameters cipherParameter) {
    	this.cipherParameter = cipherParameter;
    }
    
    protected Parameters getCipherParameter() {
    	return this.cipherParameter;
    }
    
    /**
     * Wrap and unwrap never start a token operation here. For encrypt and decrypt the mechanism
     * code comes from the subclass and its parameter from cipherParameter (null when none). The
     * init call ties the operation to the current session and key handle, so later update and
     * final calls must use the same session.
     */
    private void initialize() throws PKCS11Exception {
    	if (this.isWrapMode() || this.isUnwrapMode()) {
    		return;
    	}
    	
        // initialize the PKCS11 token
        CK_MECHANISM cipherMechanism = new CK_MECHANISM();
        cipherMechanism.mechanism = this.getMechanism();
        cipherMechanism.pParameter = this.getMechanismParameter();
        
        if(this.isEncryptMode()) {
            this.getCryptoki().C_EncryptInit(
                this.getSession().getSessionId(),
                cipherMechanism,
                this.getSessionSecretKey().getHandle());
        } else if(this.isDecryptMode()) {
            this.getCryptoki().C_DecryptInit(
                this.getSession().getSessionId(),
                cipherMechanism,
                this.getSessionSecretKey().getHandle());
        } else {
        	throw new ProviderException(MessageFormat.format("Unsupported operation mode {0}.", //$NON-NLS-1$
        			this.getOperationMode()));
        }
    }
    
    /**
     * A Pkcs11SessionKey already carries its token object, so it is used without a search. Other
     * keys are found by matching their attribute template in the current session, and a handle of
     * 0 counts as not found. The result is a new wrapper tagged with this cipher's virtual slot.
     */
    protected Pkcs11SessionObject getSessionKey(SecretKeyAbstr secretKey) throws PKCS11Exception {
    	Pkcs11SessionObject result = null;
    	
    	if (secretKey instanceof Pkcs11SessionKey) {
    		result = ((Pkcs11SessionKey) secretKey).getPkcs11SessionObject();
    	} else {
    		if (secretKey == null) {
    			throw new ProviderException("Secret key is null."); //$NON-NLS-1$
    		}
    		
    		if (Util.isDebug()) {
				Util.log("searching session key, id: " + ByteArrayUtil.toHexString(secretKey.getId())); //$NON-NLS-1$
			}
    		
    		TemplateBuilder secretKeyTpl = secretKey.getCkTemplate();
    		
    		long secretKeyHandle = Pkcs11Tool.findObject(this.getCryptoki(), this.getSession(), secretKeyTpl.toCkAttributeArray());
    		
    		if (Util.isDebug()) {
				Util.log("secret key found, handle: " + secretKeyHandle); //$NON-NLS-1$
			}
    
    		if (secretKeyHandle == 0L) {
    			throw new ProviderException("Failed to find any secret key on token with the specified id."); //$NON-NLS-1$
    		}
    		
    		Pkcs11SessionObject session = new Pkcs11SessionObject();
    		session.setVirtualSlotId(this.getVirtualSlotId());
    		session.setHandle(secretKeyHandle);
    		
    		result = session;
    	}
    	
    	return result;
    }
    
    protected abstract int getMechanism();
    
    /**
     * Yields the value for CK_MECHANISM.pParameter, or null when no cipher parameter was set.
     */
    private Object getMechanismParameter() {
    	Object result = null;
    	
    	Parameters parameter = this.getCipherParameter(); 
    	
    	if(parameter == null) {
    		result = null;
    	} else {
        	result = parameter.getPKCS11ParamsObject();
    	}
		
    	return result;
    }
    
    protected boolean isEncryptMode() {
    	return this.getOperationMode() == Cipher.ENCRYPT_MODE;
    }
    
    protected boolean isDecryptMode() {
    	return this.getOperationMode() == Cipher.DECRYPT_MODE;
    }
    
    protected boolean isWrapMode() {
    	return this.getOperationMode() == Cipher.WRAP_MODE;
    }
    
    protected boolean isUnwrapMode() {
    	return this.getOperationMode() == Cipher.UNWRAP_MODE;
    }
    
    private byte[] getExtraDataBuffered() {
    	return this.extraDataBuffered;
    }
    
    /**
     * Keeps a copy, so later changes to the caller's array do not reach the buffer; null clears
     * it.
     */
    private void setExtraDataBuffered(byte[] data) {
    	this.extraDataBuffered = null;
    	if (data != null) {
    		this.extraDataBuffered = data.clone();
    	}
    }
    
    private byte[] getPadDataBuffered() {
    	return this.padDataBuffered;
    }
    
    /**
     * Same copy-or-clear rule as the input tail buffer.
     */
    private void setPadDataBuffered(byte[] data) {
    	this.padDataBuffered = null;
    	if (data != null) {
    		this.padDataBuffered = data.clone();
    	}
    }
    
    /**
     * With padding, input is cut to whole blocks before it reaches the token, and decrypted output
     * is held back by up to two blocks, so the result can be shorter than the input. Example when
     * encrypting: 13 bytes send 8 to the token and buffer 5; a following 6-byte update sends 8 of
     * the 11 and buffers 3.
     */
    protected byte[] engineUpdate(byte[] data, int offset, int length)
    {
    	if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineUpdate(data, " + offset + ", " + length + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}
    	
        try {
        	// Null, empty or zero-length input returns null at once: there is no token call and
        	// the buffers are left as they are.
        	if (this.isZeroInput(data, offset, length)) {
        		return null;
        	}
        	
	        byte[] dataInput = ByteArrayUtil.extractRange(data, offset, length);
	        byte[] data4Update = this.getData4Update(dataInput);
	        
	        if(dataDebug != null) {
				Util.log(dataDebug, this.getClass().getName() + ".engineUpdate, input=" + ByteArrayUtil.toHexString(data4Update));
			}
	        byte[] dataUpdateResult = this.doUpdateInner(data4Update);
	        byte[] result = this.getData4Return(dataUpdateResult);

	        if(dataDebug != null) {
				Util.log(dataDebug, this.getClass().getName() + ".engineUpdate, output=" + ByteArrayUtil.toHexString(result));
			}
	        
	        return result;
        } catch (ProviderException e) {
        	this.release();
        	this.setAnyDataProcessed(false);      	
        	this.setOperationInitialized(false);
        	throw e;
        }
    }
    
    /**
     * Returns 0 when the update gave null; otherwise the whole result is copied at outOffset, or
     * ShortBufferException is thrown if it does not fit.
     */
    protected int engineUpdate(byte[] data, int offset, int length,
            byte[] outData, int outOffset)
            throws ShortBufferException {
    	if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineUpdate(data, " + offset + ", " + length + ", outData, " + outOffset + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}
        
        byte[] inputEnc = this.engineUpdate(data, offset, length);
        
        if (inputEnc == null) {
            return 0;
        }
        
        if (outOffset + inputEnc.length > outData.length) {
            throw new ShortBufferException("Output buffer is too short to hold encrypted data."); //$NON-NLS-1$
        }
        
        System.arraycopy(inputEnc, 0, outData, outOffset, inputEnc.length);
        
        return inputEnc.length;
    }
    
    /**
     * With padding, prepends the bytes left from the previous call and keeps only whole blocks,
     * and the new remainder replaces the buffer. Without padding the input passes through
     * unchanged, even if it is not block-aligned.
     */
    private byte[] getData4Update(byte[] dataInput) {
    	byte[] result = null;
    	
    	if (this.isPaddingEnabled()) {
        	byte[] extraDataBuffered = this.getExtraDataBuffered();
        	byte[] data1 = ByteArrayUtil.concat(extraDataBuffered, dataInput);
        	result = this.getIntegralDataAndBufferExtraData(data1);
    	} else {
    		result = dataInput;
    	}
    	
    	return result;
    }
    
    /**
     * Splits at the largest multiple of the block size. Example: 21 bytes return the first 16 and
     * buffer the last 5; exactly 16 bytes leave an empty tail in the buffer.
     */
    private byte[] getIntegralDataAndBufferExtraData(byte[] data) {
    	if (data == null) {
    		return null;
    	}
    	
        byte[] result = null;
        
        int inputDataLength = data.length;
        int extraDataLength = this.getExtraDataLength(inputDataLength);
        
        byte[] dataIntegralBlocks = ByteArrayUtil.extractRange(data, 0, inputDataLength - extraDataLength);
        byte[] extraData = ByteArrayUtil.extractRange(data, 0 + (inputDataLength - extraDataLength), extraDataLength);
        
        result = dataIntegralBlocks;
        this.setExtraDataBuffered(extraData);
        
        return result;
    }
    
    /**
     * The remainder of the length modulo the block size, for example 21 - 8 * 2 = 5.
     */
    private int getExtraDataLength(int inputDataLength) {
    	int blockSize = this.engineGetBlockSize();
    	int extraDataLength = inputDataLength - blockSize * (inputDataLength / blockSize);
    	return extraDataLength;
    }
    
    /**
     * Only decryption with padding changes the output. Previously held-back bytes are prepended
     * and the last two blocks are held back again, so the block with the pad bytes is still there
     * when doFinal strips the padding.
     */
    private byte[] getData4Return(byte[] dataUpdateResult) {
    	byte[] result = null;
    	
    	if (dataUpdateResult == null) {
    		return null;
    	}
    	
    	if (this.isPaddingEnabled() && this.isDecryptMode()) {
        	byte[] padDataBuffered = this.getPadDataBuffered();
        	byte[] data1 = ByteArrayUtil.concat(padDataBuffered, dataUpdateResult);
        	result = this.getSignificantDataAndBufferPadData(data1);
    	} else {
    		result = dataUpdateResult;
    	}
    	
    	return result;
    }
    
    private byte[] getSignificantDataAndBufferPadData(byte[] data) {
		int significantDataLength = this.getSignificantDataLength(data);
        byte[] significantData = ByteArrayUtil.extractRange(data, 0, significantDataLength);
        byte[] padData = ByteArrayUtil.extractRange(data, significantDataLength);
        
        this.setPadDataBuffered(padData);
        
        return significantData;
    }
    
    /**
     * Holds back at most 16 bytes (2 blocks of 8). Example: 24 bytes give 8 significant bytes; 16
     * or fewer give 0, so everything is buffered.
     */
    private int getSignificantDataLength(byte[] data) {
    	if (data == null) {
    		return 0;
    	}
    	
    	int padDataMaxLength = this.engineGetBlockSize() * PAD_DATA_BLOCKS_NUMBER;
    	int significantDataLength = padDataMaxLength < data.length? data.length - padDataMaxLength : 0;
    	
    	return significantDataLength;
    }
    
    /**
     * Null input skips the token. Otherwise ensureInitialized restarts the token operation if
     * needed, and the data goes to C_EncryptUpdate or C_DecryptUpdate on the session.
     * anyDataProcessed is set only after the token call returns.
     */
    private byte[] doUpdateInner(byte[] data)
    {
        byte[] result = null;
        
        if (data == null) {
            return result;
        }
        
        try {
            this.ensureInitialized();
            
            if(this.isEncryptMode()) {
                result = this.getCryptoki().C_EncryptUpdate(
                        this.getSession().getSessionId(),
                        data);
            } else if(this.isDecryptMode()) {
                result = this.getCryptoki().C_DecryptUpdate(
                        this.getSession().getSessionId(),
                        data);
            } else {
            	// Wrap and unwrap modes cannot process data through update or doFinal.
            	throw new ProviderException("Invalid operation mode."); //$NON-NLS-1$
            }
        } catch (PKCS11Exception e) {
        	ProviderException e1 = new ProviderException(e.getMessage());
        	e1.initCause(e);
            throw e1;
        }
        
        this.setAnyDataProcessed(true);
        
        return result;
    }
    
    /**
     * First pending input is merged (and padded when encrypting) and sent as a last update. Then
     * the token operation is finished, both outputs are joined, and padding is stripped when
     * decrypting. The finally block always ends the operation and clears the flags and buffers,
     * even on BadPaddingException, so the next use starts again through ensureInitialized with the
     * same key and parameters.
     */
    protected byte[] engineDoFinal(byte[] data, int offset, int length)
            throws IllegalBlockSizeException, BadPaddingException
    {
    	if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineFinal(data, " + offset + ", " + length + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}

        try {
	    	byte[] dataInput = ByteArrayUtil.extractRange(data, offset, length);
	        byte[] data4Update = this.getData4UpdateFinal(dataInput);
	        
	        if(dataDebug != null) {
				Util.log(dataDebug, this.getClass().getName() + ".engineFinal, input=" + ByteArrayUtil.toHexString(data4Update));
			}
	        byte[] dataUpdateResult = this.doUpdateInner(data4Update);
	        byte[] dataFinalResult = this.doFinalInner();
	        byte[] dataOutput = ByteArrayUtil.concat(dataUpdateResult, dataFinalResult);

	        byte[] result = this.getData4ReturnFinal(dataOutput);
	        
	        if(dataDebug != null) {
				Util.log(dataDebug, this.getClass().getName() + ".engineFinal, output=" + ByteArrayUtil.toHexString(result));
			}
	        
	        return result;
        } finally {
        	this.release();
        	this.setAnyDataProcessed(false);
        	this.setOperationInitialized(false);

        	this.cleanAnyBufferedData();
        }
    }
    
    /**
     * Drops both the partial-block input tail and the held-back decrypted bytes.
     */
    private void cleanAnyBufferedData() {
    	this.setExtraDataBuffered(null);
    	this.setPadDataBuffered(null);
    }
    
    /**
     * Returns 0 when the final gave null; otherwise the whole result is copied at outOffset, or
     * ShortBufferException is thrown if it does not fit.
     */
    protected int engineDoFinal(byte[] data, int offset, int length,
            byte[] outData, int outOffset)
            throws ShortBufferException, IllegalBlockSizeException,
            BadPaddingException
    {
    	if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineFinal(data, " + offset + ", " + length + ", outData, " + outOffset + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}
        
        byte[] inputEnc = this.engineDoFinal(data, offset, length);
        
        if (inputEnc == null) {
            return 0;
        }
        
        if (outOffset + inputEnc.length > outData.length) {
            throw new ShortBufferException("Output buffer is too short to hold encrypted data."); //$NON-NLS-1$
        }

        System.arraycopy(inputEnc, 0, outData, outOffset, inputEnc.length);
        return inputEnc.length;
    }
    
    /**
     * With padding, the buffered partial block is merged with the new input. When encrypting,
     * Pkcs5Padding pads the merged bytes here in software; when decrypting, all remaining
     * ciphertext goes to the token unchanged.
     */
    private byte[] getData4UpdateFinal(byte[] dataInput) {
    	byte[] result;
    	
    	if (this.isPaddingEnabled()) {
	    	byte[] extraDataBuffered = this.getExtraDataBuffered();
	    	byte[] data1 = ByteArrayUtil.concat(extraDataBuffered, dataInput);
	    	if (this.isEncryptMode()) {
	    		Pkcs5Padding padding = new Pkcs5Padding(this.engineGetBlockSize());
	    		
	    		result = padding.doPadding(data1);
	    	} else {
	    		result = data1;
	    	}
    	} else {
    		result = dataInput;
    	}
    	
    	return result;
    }
    
    /**
     * When decrypting with padding, the held-back bytes are joined with the final output and
     * Pkcs5Padding removes the padding, which can throw BadPaddingException; otherwise the output
     * is returned as is.
     */
    private byte[] getData4ReturnFinal(byte[] dataOutput) throws BadPaddingException {
    	byte[] result = null;
    	
    	if (this.isPaddingEnabled() && this.isDecryptMode()) {
        	byte[] padDataBuffered = this.getPadDataBuffered();
        	byte[] data2 = ByteArrayUtil.concat(padDataBuffered, dataOutput);
        	Pkcs5Padding padding = new Pkcs5Padding(this.engineGetBlockSize());
        	result = padding.doUnpadding(data2);
    	} else {
    		result = dataOutput;
    	}
    	
    	return result;
    }
    
    private byte[] doFinalInner() {
    	byte[] result = null;
        
        try {
        	// The flag is set by engineInit or by ensureInitialized in the preceding
        	// doUpdateInner; while it is clear, null is returned and no token call is made.
        	if (this.isOperationInitialized()) {
                if(this.isEncryptMode()) {
                    result = this.getCryptoki().C_EncryptFinal(
                        this.getSession().getSessionId());
                } else if(this.isDecryptMode()) {
                    result = this.getCryptoki().C_DecryptFinal(
                        this.getSession().getSessionId());
                } else {
                	throw new ProviderException("Invalid operation mode."); //$NON-NLS-1$
                }
        	}
        } catch (PKCS11Exception e) {
        	// nothing was processed yet: an uninitialized or empty operation yields empty output
        	if ((e.getErrorCode() == PKCS11Constants.CKR_OPERATION_NOT_INITIALIZED
        			|| e.getErrorCode() == PKCS11Constants.CKR_DATA_LEN_RANGE) && isAnyDataProcessed() == false) {
        		result = new byte[] {};
        	} else {
        		ProviderException e1 = new ProviderException(e.getMessage()); 
        		e1.initCause(e);
                throw e1;
        	}
        }
        
        return result;
    }

    /**
     * Treats null arrays, empty arrays and zero lengths alike; the offset is not checked here.
     */
    private boolean isZeroInput(byte[] data, int offset, int length) {
    	if (data != null && data.length != 0 && length != 0) {
    		return false;
    	}
    	return true;
    }
}

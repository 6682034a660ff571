package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.PeltelinExtensions;
import by.peltelin.crypto.provider.Pkcs11SlotIntf;

import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import sun.security.util.Debug;

/**
 *  Base class for all signature algorithms.
 */

public abstract class SignatureAbstr extends Signature implements Pkcs11SlotIntf, PKCS11Constants, PeltelinExtensions {
    /**
     * Printable instance for data debug output.
     */
    private static final Debug dataDebug = Debug.getInstance("avp11data");


    /**
     * Common PKCS#11 interface.
     */
    private Pkcs11Common pkcs11Common;

    /**
     * Indicator of sign/verify operation.
     */
    protected boolean signOperation;

    /**
     * If <code>true</code>, operation is initialized.
     */
    private boolean operationInitialized;

    /**
     * If <code>true</code>, signature bytes will be reversed.
     */
    protected boolean reverse = true;

    /**
     * Public key for verify operations.
     */
    private PublicKeyAbstr publicKey;

    /**
     * Public key represented by PKCS#11 session object.
     */
    private Pkcs11SessionObject sessionPublicKey;

    /**
     * Private key for sign operations.
     */
    private PrivateKeyAbstr privateKey;

    /**
     * Private key represented by PKCS#11 session object.
     */
    private Pkcs11SessionObject sessionPrivateKey;
    
    
    /**
     * Creates the signature.
     * @param algorithm  Name of the signature algorithm.
     */
    protected SignatureAbstr(String algorithm) {
        super(algorithm);

        if (Util.isDebug()) {
            Util.log("creating signature: " + algorithm);
        }

        // Each signature instance owns its own PKCS#11 state, including its session and virtual
        // slot id.
        pkcs11Common = new Pkcs11Common();
    }

    /**
	 * Returns corresponding session public key.
	 *
	 * @return     Session public key.
	 */
    private Pkcs11SessionObject getSessionPublicKey() {
    	return sessionPublicKey;
    }

    /**
     * Sets corresponding session public key.
     *
     * @param      sessionPublicKey  Session public key.
     */
    private void setSessionPublicKey(Pkcs11SessionObject sessionPublicKey) {
    	this.sessionPublicKey = sessionPublicKey;
    }

    /**
     * Returns public key.
     *
     * @return     Public key.
     */
    private PublicKeyAbstr getPublicKey() {
		return publicKey;
	}

	/**
     * Sets public key.
     *
     * @param      publicKey  Public key.
     */
    private void setPublicKey(PublicKeyAbstr publicKey) {
		this.publicKey = publicKey;
	}

    /**
	 * Returns private key.
	 *
	 * @return     Private key.
	 */
    private PrivateKeyAbstr getPrivateKey() {
    	return privateKey;
    }

    /**
     * Sets private key.
     *
     * @param      key  Private key.
     */
    private void setPrivateKey(PrivateKeyAbstr key) {
    	this.privateKey = key;
    }

	/**
	 * Returns corresponding session private key.
	 *
	 * @return     Session private key.
	 */
    private synchronized Pkcs11SessionObject getSessionPrivateKey() {
    	return sessionPrivateKey;
    }

    /**
     * Sets corresponding session private key.
     *
     * @param      key  Session private key.
     */
    private synchronized void setSessionPrivateKey(Pkcs11SessionObject key) {
    	this.sessionPrivateKey = key;
    }

	/**
	 * Returns initialization status.
	 *
	 * @return     Initialization status.
	 */
    private boolean isOperationInitialized() {
    	return operationInitialized;
    }

    /**
	 * Sets initialization status.
	 *
	 * @param      initialized  Initialization status.
	 */
    private void setOperationInitialized(boolean initialized) {
    	this.operationInitialized = initialized;
    }

    /**
	 * Sets sign operation status.
	 *
	 * @param      signOperation  Sign operation status.
	 */
    private void setSignOperation(boolean signOperation) {
    	this.signOperation = signOperation;
    }

    /**
	 * Returns sign operation status.
	 *
	 * @return     Sign operation status.
	 */
    private boolean isSignOperation() {
    	return signOperation;
    }

    /**
     * Returns interface to PKCS#11 library.
     *
     * @return     Interface to PKCS#11 library.
     */
    PKCS11 getCryptoki() {
        return pkcs11Common.getCryptoki();
    }

    /**
     * Returns PKCS#11 session.
     *
     * @return     PKCS#11 session.
     */
    Pkcs11Session getSession() {
        return pkcs11Common.getSession();
    }

    /**
     * Returns virtual slot count.
     *
     * @return     Virtual slot count.
     */
    public long getVirtualSlotCount() {
        return pkcs11Common.getVirtualSlotCount();
    }

    /**
     * Returns virtual slot id.
     *
     * @return     Virtual slot id.
     */
    public long getVirtualSlotId() {
        return pkcs11Common.getVirtualSlotId();
    }

    /**
     * Returns virtual token.
     *
     * @return     Virtual token.
     */
    Pkcs11VirtualToken getVirtualToken() {
        return pkcs11Common.getVirtualToken();
    }
    
    /**
     * Logins on the token.
     *
     * @param      password  Token password.
     */
    void login(String password) {
        pkcs11Common.login(password);
    }
    
    /**
     * Releases PKCS#11 resources.
     */
    void release() {
        pkcs11Common.release();
    }

    /**
     * Sets virtual slot id.
     *
     * @param      virtualSlotId  Virtual slot id.
     */
    public void setVirtualSlotId(long virtualSlotId) {
        pkcs11Common.setVirtualSlotId(virtualSlotId);
    }

    /**
     * Get parameter not implemented yet.
     *
     * @param      param  Parameter name.
     *
     * @return     Parameter value.
     */
    @Override
    protected Object engineGetParameter(String param)
            throws InvalidParameterException {
        if (Util.isDebug()) {
            Util.log(this.getClass().getName() + ".engineGetParameter("
                     + param + ")");
        }

        // Unchecked, so callers get UnsupportedOperationException rather than
        // InvalidParameterException.
        throw new UnsupportedOperationException();
    }

    /**
     * Engine initialize signing.
     *
     * @param      privateKey  Private key.
     */
    @Override
    protected void engineInitSign(final PrivateKey privateKey)
            throws InvalidKeyException {
        if (Util.isDebug()) {
            Util.log(this.getClass().getName() + ".engineInitSign("
                     + Util.getClassName(privateKey) + ")");
        }

        // Resources held for a previous key are released before initPrivateKey changes the virtual
        // slot id.
        release();

        LoginController.LoginExceptionVoidAction action = new LoginController.LoginExceptionVoidAction() {
            @Override
            public void doAction() throws iaik.pkcs.pkcs11.wrapper.PKCS11Exception {
                try {
                    initPrivateKey(privateKey);
                    initSignInternal();
                } catch (InvalidKeyException e) {
                    setException(e);
                }
            }
        };
        // doAction may only throw PKCS11Exception, so the key error is stored on the action and
        // rethrown below. The cast holds because only InvalidKeyException is ever stored.
        LoginController.doUnreleasableAction(pkcs11Common, action);
        if (action.getException() != null) {
            throw (InvalidKeyException) action.getException();
        }

        // These flags change only after a successful init. A failed init leaves the previous mode
        // and status as they were.
        setSignOperation(true);
        setOperationInitialized(true);
    }

    /**
     * Inits this signature with private key.
     *
     * @param      privateKey  Private key.
     */
    private void initPrivateKey(PrivateKey privateKey)
            throws InvalidKeyException, PKCS11Exception {
        PrivateKeyAbstr result = null;

        if (privateKey instanceof PrivateKeyAbstr) {
            result = (PrivateKeyAbstr) privateKey;

            if (Util.isDebug()) {
                Util.log("initializing signature with virtual slot id: "
                         + result.getVirtualSlotId());
            }
            // The slot id is set before the session key lookup, which runs against this slot.
            setVirtualSlotId(result.getVirtualSlotId());

            setPrivateKey(result);
            // The token object is found by the key's attribute template, so the key must already
            // exist on the token.
            setSessionPrivateKey(getSessionKey(result));

            return;
        } else {
            throw new InvalidKeyException("Invalid private key instance.");
        }
    }

    /**
     * Returns session key corresponding to the specified key.
     *
     * @param      privateKey  Private key.
     *
     * @exception  PKCS11Exception  for any PKCS#11 error.
     * @return     Private key session object.
     */
    private Pkcs11SessionObject getSessionKey(PrivateKeyAbstr privateKey)
            throws PKCS11Exception {
        Pkcs11SessionObject result = null;

        long privateKeyHandle = Pkcs11Tool.findObject(getCryptoki(), getSession(),
                                                      privateKey.getCkTemplate().
                                                      toCkAttributeArray());

        // A zero handle means no object matched. The search is repeated once, and only when the
        // token reports that its login was lost.
        if ((privateKeyHandle == 0L)
                && getVirtualToken().checkLoginLost()) {
            // if token is relogged, there may be a need to redo find operation

            privateKeyHandle = Pkcs11Tool.findObject(getCryptoki(), getSession(),
                                                     privateKey.getCkTemplate().
                                                     toCkAttributeArray());
        }

        if (privateKeyHandle == 0L) {
            // A ProviderException is not an InvalidKeyException, so engineInitSign does not catch
            // it and it reaches the caller unchanged.
            throw new ProviderException("Failed to find any private key on token with the specified id and label.");
        }

        result = new Pkcs11SessionObject(getVirtualSlotId(), privateKeyHandle);

        return result;
    }

    /**
     * Returns session key corresponding to the specified key.
     *
     * @param      publicKey  Public key.
     *
     * @exception  PKCS11Exception  for any PKCS#11 error.
     * @return     Public key session object.
     */
    private Pkcs11SessionObject getSessionKey(PublicKeyAbstr publicKey)
            throws PKCS11Exception {
        Pkcs11SessionObject result = null;

        // Every call imports the key as a new session object on the token. The caller must destroy
        // it, as engineVerify does, or the objects pile up.
        long publicKeyHandle = Pkcs11Tool.createObject(getCryptoki(), getSession(),
                publicKey.getCkTemplate().toCkAttributeArray());
        result = new Pkcs11SessionObject(getVirtualSlotId(), publicKeyHandle);

        return result;
    }

    /**
     * Engine initialize verify.
     *
     * @param      publicKey  Public key.
     */
    @Override
    protected void engineInitVerify(final PublicKey publicKey)
            throws InvalidKeyException {
        if (Util.isDebug()) {
            Util.log(this.getClass().getName() + ".engineInitVerify("
                     + Util.getClassName(publicKey) + ")");
        }

        LoginController.LoginExceptionVoidAction action = new LoginController.LoginExceptionVoidAction() {
            @Override
            public void doAction() throws iaik.pkcs.pkcs11.wrapper.PKCS11Exception {
                try {
                    // Released inside the action here, before initPublicKey sets the slot id for
                    // verification.
                    release();

                    initPublicKey(publicKey);

                    try {
                        initVerifyInternal();
                    } catch (ProviderException e) {
                        // Converted so that initVerify reports a key problem as the checked
                        // InvalidKeyException that callers expect.
                        InvalidKeyException ike =
                                new InvalidKeyException(e.getMessage());
                        ike.initCause(e);
                        throw ike;
                    }

                }
                catch (InvalidKeyException e) {
                    // Stored for rethrow after the controller returns, as in engineInitSign.
                    setException(e);
                }
            }
        };
        LoginController.doUnreleasableAction(pkcs11Common, action);
        if (action.getException() != null) {
            throw (InvalidKeyException) action.getException();
        }

        setSignOperation(false);
        setOperationInitialized(true);
    }

    /**
     * Inits public key.
     *
     * @param      publicKey  Public key.
     *
     * @exception  PKCS11Exception  for any PKCS#11 error.
     * @exception  InvalidKeyException  on invalid key use.
     */
    private void initPublicKey(PublicKey publicKey)
            throws PKCS11Exception, InvalidKeyException {
        if (Util.isDebug()) {
            Util.log("initPublicKey(" + Util.getClassName(publicKey) + ")");
        }

        // The provider must be an PeltelinProvider, or the cast fails. The slot for verification
        // comes from the provider's soft or hardware token, not from the key.
        PeltelinProvider provider = (PeltelinProvider) getProvider();
        if (provider.isUsingSoftToken()) {
            pkcs11Common.setVirtualSlotId(provider.getSoftVirtualToken().
                                          getVirtualSlotId());
        } else {
            pkcs11Common.setVirtualSlotId(provider.getVirtualToken().
                                          getVirtualSlotId());
        }

        PublicKeyAbstr result = null;

        // test if our key type
        if (publicKey instanceof PublicKeyAbstr) {
            // if yes, cast
            if (Util.isDebug()) {
                Util.log("we got known key type");
            }
            result = (PublicKeyAbstr) publicKey;
        } else {
            // if no, wrap as ours
            if (Util.isDebug()) {
                Util.log("we got unknown key type, wrapping");
            }
            try {
                // A foreign key is rebuilt from its encoding on the slot id set just above.
                result = PublicKeyAbstr.generate(publicKey.getEncoded(),
                                                 getVirtualSlotId());

                if (Util.isDebug()) {
                    Util.log("result public key: " + Util.getClassName(result));
                }
            } catch (IOException e) {
                // The parser's message is kept so the caller sees why the encoding was rejected.
                InvalidKeyException ike = new InvalidKeyException(e.getMessage());
                ike.initCause(e);
                throw ike;
            } catch (NoSuchAlgorithmException e) {
                InvalidKeyException ike =
                        new InvalidKeyException("Invalid public key instance.");
                ike.initCause(e);
                throw ike;
            }
        }

        setPublicKey(result);
        setSessionPublicKey(getSessionKey(result));
    }

    /**
     * Set parameter not implemented yet.
     *
     * @param      param  Parameter name.
     * @param      value  Parameter value.
     */
    @Override
    protected void engineSetParameter(String param, Object value)
            throws InvalidParameterException {
        if (Util.isDebug()) {
            Util.log(this.getClass().getName() + ".engineSetParameter("
                     + param + ", " + value + ")");
        }

        // Unchecked, like engineGetParameter, rather than the declared InvalidParameterException.
        throw new UnsupportedOperationException();
    }

    /**
     * Engine final sign.
     *
     * @return     signature.
     */
    @Override
    @SuppressWarnings("deprecation")
	protected byte[] engineSign() throws java.security.SignatureException {
        if (Util.isDebug()) {
            Util.log(this.getClass().getName() + ".engineSign()");
        }

        // signOperation defaults to false, so calling sign before any initSign reports this
        // message.
        if (!isSignOperation()) {
            throw new SignatureException("Verify operation started.");
        }

        try {
            return (byte[]) LoginController.doReleasableAction(pkcs11Common,
                new LoginController.Action() {
                    @Override
                    public Object doAction() throws iaik.pkcs.pkcs11.wrapper.PKCS11Exception {
                        return signInternal();
                    }
                });
        } finally {
            // Cleared even when signing fails, so the next update re-initializes the operation
            // instead of continuing a finished one.
            setOperationInitialized(false);
        }
    }

    /**
     * Does all PKCS#11 doings for signOperation.
     * @return                  signature bytes
     * @throws PKCS11Exception
     */
    private byte[] signInternal() throws PKCS11Exception {
        // C_SignFinal ends the token's sign operation, so the session needs a new C_SignInit
        // before more data can be signed.
        byte[] signature = getCryptoki().C_SignFinal(getSession().getSessionId());

        // Reversal works in place on the token's output. For example, bytes 01 02 03 become 03 02
        // 01. Subclasses can clear the reverse flag to keep the token's byte order.
        if (reverse) {
            if (Util.isDebug()) {
                Util.log("reversing signature");
            }

            if (dataDebug != null) {
                Util.log(dataDebug, this.getClass().getName()
                        + ".engineSign, signatureBeforeReverse="
                        + ByteArrayUtil.toHexString(signature));
            }

            AttributeConverter.reverse(signature);
        }

        if (dataDebug != null) {
            Util.log(dataDebug, this.getClass().getName() + ".engineSign, signature="
                     + ByteArrayUtil.toHexString(signature));
        }

        return signature;
    }

    /**
     * Engine update.
     *
     * @param      b  Byte data.
     */
    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        if (Util.isDebug()) {
            Util.log(this.getClass().getName() + ".engineUpdate(byte)");
        }

        // Wrapped so that single bytes follow the same path as array updates.
        byte[] bArray = new byte[] {b};

        engineUpdate(bArray, 0, bArray.length);
    }

    /**
     * Engine update.
     *
     * @param      b       Byte input.
     * @param      offset  Offset in the input.
     * @param      length  Length of input.
     */
    @Override
    protected void engineUpdate(final byte[] b, final int offset, final int length)
            throws SignatureException {
        if (Util.isDebug()) {
            Util.log(this.getClass().getName() + ".engineUpdate(data, "
                     + offset + ", " + length + ")");
        }

        LoginController.doUnreleasableAction(pkcs11Common,
            new LoginController.VoidAction() {
                @Override
                public void doAction() throws PKCS11Exception {
                    byte[] data4Update = getData4Update(b, offset, length);
                    updateInternal(data4Update);
                }
                @Override
                public void cleanUp() throws Exception {
                    finalizeOperation();
                }
            });
    }
    /**
     * Method finalizes operation.
     */
    private void finalizeOperation() {
        // Used only to end whatever operation is still active on the session. The result is
        // discarded and errors are ignored. For verify, passing a null signature just closes the
        // operation.
        try {
            if (isSignOperation()) {
                getCryptoki().C_SignFinal(getSession().getSessionId());
            } else {
                getCryptoki().C_VerifyFinal(getSession().getSessionId(), null);
            }
        }
        catch (PKCS11Exception e) {
            // nothing to do. we are already killing the operation
        }
    }

    /**
     * Restarts the operation if it is not initialized.
     *
     * @exception  PKCS11Exception  for any PKCS#11 error.
     */
    private void ensureInitialized() throws PKCS11Exception {
        // A finished sign or verify clears the initialized flag, so the next update ends any
        // operation left on the session, releases it and starts again with the stored key. This
        // lets one instance be reused after sign() or verify() without another init call.
        if (!isOperationInitialized()) {
            finalizeOperation();
            release();
            reInitialize();
        }
    }

    /**
     * Initializes the operation again with the stored key.
     *
     * @exception  PKCS11Exception  for any PKCS#11 error.
     */
    private void reInitialize() throws PKCS11Exception {
        if (isSignOperation()) {
            if (getPrivateKey() == null) {
                throw new ProviderException("Private key is null.");
            }
            // The handle is searched for again because release() may have discarded the session
            // the old handle was found in.
            setSessionPrivateKey(getSessionKey(getPrivateKey()));
            initSignInternal();
        } else {
            if (getPublicKey() == null) {
                throw new ProviderException("Public key is null.");
            }
            // The previous imported key was destroyed in engineVerify, so a fresh session object
            // is created here.
            setSessionPublicKey(getSessionKey(getPublicKey()));
            initVerifyInternal();
        }

        setOperationInitialized(true);
    }

    /**
     * Returns the input part to be processed.
     *
     * @param      b       Byte input.
     * @param      offset  Offset in the input.
     * @param      length  Length of input.
     *
     * @return     The input itself or a copy of the specified part.
     */
    private byte[] getData4Update(byte[] b, int offset, int length) {
        byte[] result = null;

        // Copies only when a slice is asked for. For example, a 10-byte array with offset 2 and
        // length 5 gives a new 5-byte array holding b[2] to b[6]. A whole array, or null, is
        // passed on as it is, with no copy.
        if (b != null && (offset != 0 || b.length != length)) {
            result = new byte[length];
            System.arraycopy(b, offset, result, 0, length);
        } else {
            result = b;
        }

        return result;
    }

    /**
     * Passes data to the sign or verify operation.
     *
     * @param      buffer  Data to be processed.
     *
     * @exception  PKCS11Exception  for any PKCS#11 error.
     */
    private void updateInternal(byte[] buffer) throws PKCS11Exception {
        // Must come before the update call, because after a completed sign or verify no operation
        // is active on the session.
        ensureInitialized();

        if (dataDebug != null) {
            Util.log(dataDebug, this.getClass().getName()
                    + ".engineUpdate, input=" + ByteArrayUtil.toHexString(buffer));
        }

        if (isSignOperation()) {
            getCryptoki().C_SignUpdate(getSession().getSessionId(), buffer);
        } else {
            getCryptoki().C_VerifyUpdate(getSession().getSessionId(), buffer);
        }
    }

    /**
     * Engine verify signature.
     *
     * @param      signature  Signature to be verified.
     */
    @Override
    @SuppressWarnings("deprecation")
	protected boolean engineVerify(final byte[] signature)
    throws SignatureException {
        if (Util.isDebug()) {
            Util.log(this.getClass().getName() + ".engineVerify(signature)");
        }

        // Rejects verify when the last init was for signing, because the session holds a sign
        // operation.
        if (isSignOperation()) {
            throw new SignatureException("Sign operation started.");
        }

        try {
            Boolean result = (Boolean) LoginController.doReleasableAction(pkcs11Common,
                new LoginController.Action() {
                    @Override
                    public Object doAction() throws iaik.pkcs.pkcs11.wrapper.PKCS11Exception {
                        // The boxed result is needed because Action returns Object.
                        return new Boolean(verifyInternal(signature));
                    }
                });

            if (Util.isDebug()) {
                Util.log("engineVerify: " + result);
            }

            return result;
        } finally {
            // Runs whether verification succeeded or threw. The imported public key object is
            // destroyed after every verify, and reInitialize imports a new one on the next update.
            setOperationInitialized(false);
            getSessionPublicKey().destroy();
        }
    }
    /**
     * Does all PKCS#11 doings for verifyOperation.
     * @return                  true, if signature is verified
     * @throws PKCS11Exception
     */
    private boolean verifyInternal(byte[] signature) throws PKCS11Exception {
        // The caller's signature is cloned so the in-place reversal below never changes the array
        // it passed in.
        byte[] signatureClone = signature.clone();

        if (dataDebug != null) {
            Util.log(dataDebug, this.getClass().getName()
                    + ".engineVerify, signature="
                    + ByteArrayUtil.toHexString(signatureClone));
        }

        // Mirrors the reversal done in signInternal, so a signature produced here verifies in the
        // same byte order.
        if (reverse) {
            if (Util.isDebug()) {
                Util.log("reversing signature");
            }
            AttributeConverter.reverse(signatureClone);

            if (dataDebug != null) {
                Util.log(dataDebug, this.getClass().getName()
                        + ".engineSign, signatureAfterReverse="
                        + ByteArrayUtil.toHexString(signatureClone));
            }
        }

        try {
            getCryptoki().C_VerifyFinal(getSession().getSessionId(), signatureClone);
            return true;
        } catch (PKCS11Exception e) {
            // Only CKR_SIGNATURE_INVALID becomes a false result. Every other token error,
            // including a wrong signature length, is rethrown as an exception.
            if (e.getErrorCode() == CKR_SIGNATURE_INVALID) {
                return false;
            } else {
                throw e;
            }
        }
    }

    /**
     * Gets the mechanism.
     *
     * @param      keyType  The key type.
     *
     * @return     The mechanism.
     */
    public abstract int getMechanism(long keyType);

    /**
     * Initialize signing.
     */
    private synchronized void initSignInternal() throws ProviderException, PKCS11Exception {
        // initialize
        CK_MECHANISM ck_mechanism = new CK_MECHANISM();
        // The subclass picks the mechanism from the key's PKCS#11 key type.
        ck_mechanism.mechanism = getMechanism(getPrivateKey().getCkKeyType());
        getCryptoki().C_SignInit(getSession().getSessionId(), ck_mechanism, getSessionPrivateKey().getHandle());
    }

    /**
     * Initialize verification.
     */
    private synchronized void initVerifyInternal() throws PKCS11Exception, ProviderException {
        CK_MECHANISM ck_mechanism = new CK_MECHANISM();
        // Uses the same mechanism choice as signing, but with the imported public key handle.
        ck_mechanism.mechanism = getMechanism(getPublicKey().getCkKeyType());
        getCryptoki().C_VerifyInit(getSession().getSessionId(), ck_mechanism, getSessionPublicKey().getHandle());
    }
}

/*
 * Adapts the JCA Signature engine to a PKCS#11 token through the IAIK wrapper, with subclasses
 * supplying the signing and hash mechanisms and whether a key type needs hashing. Initialising for
 * sign or verify turns the key into a token object handle and then starts either a digest or the
 * sign/verify operation directly. Updates feed C_DigestUpdate or C_SignUpdate/C_VerifyUpdate.
 * engineSign and engineVerify finish the digest and sign or verify it in one call, passing the
 * signature through AttributeConverter.reverse when reverse is set. The keys, their session
 * objects and the signOperation and operationInitialized flags are shared: finishing clears
 * operationInitialized, so the next update re-initialises with the stored key.
 */
package by.peltelin.crypto.pkcs11.provider;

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
 * Abstract class for signatures with hash.
 */

public abstract class SignatureHashAbstr extends Signature implements Pkcs11SlotIntf, PKCS11Constants {
    /**
     * Debug.getInstance returns null unless the "avp11data" debug option is enabled, so each hex
     * dump of input, digest and signature checks for null first.
     */
    private final static Debug dataDebug = Debug.getInstance("avp11data");
    private Pkcs11Common pkcs11Common;
    /**
     * When true, the produced signature is reversed in place before being returned, and a copy of
     * a signature to verify is reversed before it is checked.
     */
    protected boolean reverse = true;

    private PublicKeyAbstr publicKey;
    private Pkcs11SessionObject sessionPublicKey;

    private PrivateKeyAbstr privateKey;
    private Pkcs11SessionObject sessionPrivateKey;

    /**
     * Selects the private or public key and the sign or verify PKCS#11 calls. It starts false, so
     * engineSign before any init fails with "Verify operation started."
     */
    protected boolean signOperation;
    /**
     * Cleared after every sign or verify finish. A later update sees false and rebuilds the token
     * operation through ensureInitialized.
     */
    private boolean operationInitialized;

    protected SignatureHashAbstr(String name) {
        super(name);
        if (Util.isDebug()) {
            Util.log("creating signature: " + name);
        }
        pkcs11Common = new Pkcs11Common();
    }

    private Pkcs11SessionObject getSessionPublicKey() {
        return sessionPublicKey;
    }

    private void setSessionPublicKey(Pkcs11SessionObject sessionPublicKey) {
        this.sessionPublicKey = sessionPublicKey;
    }

    private PublicKeyAbstr getPublicKey() {
        return publicKey;
    }

    private void setPublicKey(PublicKeyAbstr publicKey) {
        this.publicKey = publicKey;
    }

    private PrivateKeyAbstr getPrivateKey() {
        return privateKey;
    }

    private void setPrivateKey(PrivateKeyAbstr key) {
        this.privateKey = key;
    }

    private synchronized Pkcs11SessionObject getSessionPrivateKey() {
        return sessionPrivateKey;
    }

    private synchronized void setSessionPrivateKey(Pkcs11SessionObject key) {
        this.sessionPrivateKey = key;
    }

    private boolean isOperationInitialized() {
        return operationInitialized;
    }

    private void setOperationInitialized(boolean b) {
        this.operationInitialized = b;
    }

    private void setSignOperation(boolean b) {
        this.signOperation = b;
    }

    private boolean isSignOperation() {
        return this.signOperation;
    }

    /**
     * These accessors delegate to pkcs11Common, so the session used by every token call below is
     * the one for the virtual slot id last set there.
     */
    PKCS11 getCryptoki() {
        return pkcs11Common.getCryptoki();
    }

    Pkcs11Session getSession() {
        return pkcs11Common.getSession();
    }

    public long getVirtualSlotCount() {
        return pkcs11Common.getVirtualSlotCount();
    }

    public long getVirtualSlotId() {
        return pkcs11Common.getVirtualSlotId();
    }

    Pkcs11VirtualToken getVirtualToken() {
        return pkcs11Common.getVirtualToken();
    }

    void login(String password) {
        pkcs11Common.login(password);
    }

    void release() {
        pkcs11Common.release();
    }

    public void setVirtualSlotId(long virtualSlotId) {
        pkcs11Common.setVirtualSlotId(virtualSlotId);
    }

    // Returns a mechanism for the asymmetric algo based on key type.
    public abstract int getMechanism(long keyType);

    // Returns a hash mechanism for the signature algo.
    public abstract int getHashMechanism();

    // Check if data is needed to be hashed for specified key's type.
    public abstract boolean isHashingRequired(long keyType);

    @Override
    @SuppressWarnings("deprecation")
    protected Object engineGetParameter(String param) throws InvalidParameterException {
        // Every parameter name is refused with UnsupportedOperationException; the debug log is the
        // only other effect.
        if (Util.isDebug()) {
            Util.log(this.getClass().getName() + ".engineGetParameter(" + param + ")");
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Tries to end whatever sign or verify and digest operation is active in the session so a
     * fresh init can succeed. The PKCS11Exception is swallowed, but if the first call throws,
     * C_DigestFinal is skipped.
     */
    private void finalizeOperation() {
        try {
            if (isSignOperation()) {
                this.getCryptoki().C_SignFinal(getSession().getSessionId());
            } else {
                this.getCryptoki().C_VerifyFinal(getSession().getSessionId(), null);
            }
            this.getCryptoki().C_DigestFinal(getSession().getSessionId());
        } catch (PKCS11Exception e) {
        }
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        if (Util.isDebug()) {
            Util.log(this.getClass().getName() + ".engineInitSign(" + Util.getClassName(privateKey) + ")");
        }

        // Releases the previous session state before the private key is looked up in the key's own
        // slot.
        release();
        // doAction may only throw PKCS11Exception, so an InvalidKeyException is stored with
        // setException and rethrown after the action returns.
        LoginController.LoginExceptionVoidAction action = new LoginController.LoginExceptionVoidAction() {

            @Override
            public void doAction() throws PKCS11Exception {
                try {
                    initPrivateKey(privateKey);
                    // When hashing is required, only the digest is started here. C_SignInit is
                    // deferred to signInternal, after the digest has been computed.
                    if (isHashingRequired(getPrivateKey().getCkKeyType())) {
                        initDigest();
                    } else {
                        initSignInternal();
                    }
                } catch (InvalidKeyException e) {
                    setException(e);
                }
            }
        };

        LoginController.doUnreleasableAction(pkcs11Common, action);
        if (action.getException() != null) {
            throw (InvalidKeyException) action.getException();
        }

        // The flags are set only after the key was resolved without an exception.
        setSignOperation(true);
        setOperationInitialized(true);
    }

    /**
     * Only PrivateKeyAbstr keys are accepted. Their virtual slot id is switched into pkcs11Common
     * before getSessionKey, so the object search runs in that slot's session.
     */
    private void initPrivateKey(PrivateKey privateKey) throws InvalidKeyException, PKCS11Exception {
        PrivateKeyAbstr result = null;
        if (privateKey instanceof PrivateKeyAbstr) {
            result = (PrivateKeyAbstr) privateKey;
            if (Util.isDebug()) {
                Util.log("initializing signature with virtual slot id: " + result.getVirtualSlotId());
            }
            setVirtualSlotId(result.getVirtualSlotId());
            setPrivateKey(result);
            setSessionPrivateKey(getSessionKey(result));
        } else {
            throw new InvalidKeyException("Invalid private key instance.");
        }
    }

    /**
     * Finds an existing token object matching the key's attribute template; handle 0 means no
     * match.
     */
    private Pkcs11SessionObject getSessionKey(PrivateKeyAbstr privateKey) throws PKCS11Exception {
        Pkcs11SessionObject result = null;
        long privateKeyHandle = Pkcs11Tool.findObject(getCryptoki(), getSession(),
                privateKey.getCkTemplate().toCkAttributeArray());
        // A missing key is searched once more only when checkLoginLost reports true. A second miss
        // raises ProviderException rather than InvalidKeyException.
        if (privateKeyHandle == 0 && this.getVirtualToken().checkLoginLost()) {
            privateKeyHandle = Pkcs11Tool.findObject(getCryptoki(), getSession(),
                    privateKey.getCkTemplate().toCkAttributeArray());
        }
        if (privateKeyHandle == 0) {
            throw new ProviderException("Failed to find any private key on token with the specified id and label.");
        }
        result = new Pkcs11SessionObject(getVirtualSlotId(), privateKeyHandle);
        return result;
    }

    /**
     * Unlike the private key, the public key is created as a new object from its template.
     * engineVerify destroys it in its finally block.
     */
    private Pkcs11SessionObject getSessionKey(PublicKeyAbstr publicKey) throws PKCS11Exception {
        Pkcs11SessionObject result = null;
        long publicKeyHandle = Pkcs11Tool.createObject(getCryptoki(), getSession(),
                publicKey.getCkTemplate().toCkAttributeArray());
        result = new Pkcs11SessionObject(getVirtualSlotId(), publicKeyHandle);
        return result;
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        if (Util.isDebug()) {
            Util.log(this.getClass().getName() + ".engineInitVerify(" + Util.getClassName(publicKey) + ")");
        }
        LoginController.LoginExceptionVoidAction action = new LoginController.LoginExceptionVoidAction() {

            @Override
            public void doAction() throws PKCS11Exception {
                try {
                    // Here the release happens inside the login action, after the debug log, not
                    // before it as in engineInitSign.
                    release();
                    initPublicKey(publicKey);
                    try {
                        // The result is discarded; the call only checks that the subclass supports
                        // the key type, turning its ProviderException into InvalidKeyException.
                        getMechanism(getPublicKey().getCkKeyType());
                    } catch (ProviderException e) {
                        InvalidKeyException ike = new InvalidKeyException(e.getMessage());
                        ike.initCause(e);
                        throw ike;
                    }
                    if (isHashingRequired(getPublicKey().getCkKeyType())) {
                        initDigest();
                    } else {
                        initVerifyInternal();
                    }
                } catch (InvalidKeyException e) {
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

    private void initPublicKey(PublicKey publicKey) throws PKCS11Exception, InvalidKeyException {
        if (Util.isDebug()) {
            Util.log("initPublicKey(" + Util.getClassName(publicKey) + ")");
        }
        // The slot comes from the provider's soft or main token, not from the key. This method
        // therefore assumes the engine belongs to a PeltelinProvider.
        PeltelinProvider provider = (PeltelinProvider) this.getProvider();
        if (provider.isUsingSoftToken()) {
            pkcs11Common.setVirtualSlotId(provider.getSoftVirtualToken().getVirtualSlotId());
        } else {
            pkcs11Common.setVirtualSlotId(provider.getVirtualToken().getVirtualSlotId());
        }
        PublicKeyAbstr result = null;
        if (publicKey instanceof PublicKeyAbstr) {
            if (Util.isDebug()) {
                Util.log("we got known key type");
            }
            result = (PublicKeyAbstr) publicKey;
        } else {
            // key of an unknown type - wrap it.
            if (Util.isDebug()) {
                Util.log("we got unknown key type, wrapping");
            }
            try {
                // A foreign key is rebuilt from its encoded form in the chosen slot. Parse
                // failures keep their message, while an unknown algorithm gets a generic one.
                result = PublicKeyAbstr.generate(publicKey.getEncoded(), getVirtualSlotId());
                if (Util.isDebug()) {
                    Util.log("result public key: " + Util.getClassName(result));
                }
            } catch (IOException e) {
                final InvalidKeyException ike = new InvalidKeyException(e.getMessage());
                ike.initCause(e);
                throw ike;
            } catch (NoSuchAlgorithmException e) {
                final InvalidKeyException ike = new InvalidKeyException("Invalid public key instance.");
                ike.initCause(e);
                throw ike;
            }
        }
        setPublicKey(result);
        setSessionPublicKey(getSessionKey(result));
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        if (Util.isDebug()) {
            Util.log(this.getClass().getName() + ".engineSetParameter(" + param + ", " + value + ")");
        }
        throw new UnsupportedOperationException();
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        if (Util.isDebug()) {
            Util.log(this.getClass().getName() + ".engineSign()");
        }
        // Rejects signing when the engine was last initialised for verification or never
        // initialised.
        if (!isSignOperation()) {
            throw new SignatureException("Verify operation started.");
        }
        try {
            return (byte[]) LoginController.doReleasableAction(pkcs11Common, new LoginController.Action() {

                @Override
                public Object doAction() throws PKCS11Exception {
                    return signInternal();
                }
            });
        } finally {
            // Runs even when signing fails, so the next update restarts the token operation from
            // the stored key.
            setOperationInitialized(false);
        }
    }

    private byte[] signInternal() throws PKCS11Exception {
        byte[] signature;
        // In the hashing path the digest is finished, C_SignInit is started, and the digest is
        // signed with one C_Sign call. Otherwise C_SignFinal ends the multipart sign begun at
        // init.
        if (isHashingRequired(getPrivateKey().getCkKeyType())) {
            byte[] digest = this.getCryptoki().C_DigestFinal(getSession().getSessionId());
            if (dataDebug != null) {
                Util.log(dataDebug,
                        this.getClass().getName() + ".engineSign, digest=" + ByteArrayUtil.toHexString(digest));
            }
            initSignInternal();
            signature = this.getCryptoki().C_Sign(getSession().getSessionId(), digest);
        } else {
            signature = this.getCryptoki().C_SignFinal(getSession().getSessionId());
        }
        // The return value is not used, so AttributeConverter.reverse works on the same array that
        // is returned.
        if (reverse) {
            if (Util.isDebug()) {
                Util.log("reversing signature");
            }
            if (dataDebug != null) {
                Util.log(dataDebug, this.getClass().getName()
                        + ".engineSign, signatureBeforeReverse=" + ByteArrayUtil.toHexString(signature));
            }
            AttributeConverter.reverse(signature);
        }
        if (dataDebug != null) {
            Util.log(dataDebug,
                    this.getClass().getName() + ".engineSign, signature=" + ByteArrayUtil.toHexString(signature));
        }
        return signature;
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        if (Util.isDebug()) {
            Util.log(this.getClass().getName() + ".engineUpdate(byte)");
        }
        // A single byte goes through the array path as a one-element array with offset 0 and
        // length 1.
        final byte[] bArray = {b};
        engineUpdate(bArray, 0, bArray.length);
    }

    @Override
    protected void engineUpdate(final byte[] b, final int offset, final int length) throws SignatureException {
        if (Util.isDebug()) {
            Util.log(this.getClass().getName() + ".engineUpdate(data, " + offset + ", " + length + ")");
        }
        // The cleanUp hook supplied to LoginController ends any open sign, verify or digest
        // operation via finalizeOperation.
        LoginController.doUnreleasableAction(pkcs11Common, new LoginController.VoidAction() {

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
     * After a completed sign or verify, the flag is false. The next update closes leftovers,
     * releases the session and re-initialises, so one Signature object can process several
     * messages in turn.
     */
    private void ensureInitialized() throws PKCS11Exception {
        if (!isOperationInitialized()) {
            finalizeOperation();
            release();
            reInitialize();
        }
    }

    /**
     * Needs the key stored by an earlier init, or it throws ProviderException. The session key is
     * looked up or created again because release may have dropped the session's objects.
     */
    private void reInitialize() throws PKCS11Exception {
        if (isSignOperation()) {
            if (getPrivateKey() == null) {
                throw new ProviderException("Private key is null.");
            }
            setSessionPrivateKey(getSessionKey(getPrivateKey()));
            if (isHashingRequired(getPrivateKey().getCkKeyType())) {
                initDigest();
            } else {
                initSignInternal();
            }
        } else {
            if (getPublicKey() == null) {
                throw new ProviderException("Public key is null.");
            }
            setSessionPublicKey(getSessionKey(getPublicKey()));
            if (isHashingRequired(getPublicKey().getCkKeyType())) {
                initDigest();
            } else {
                initVerifyInternal();
            }
        }
        // The digest is started instead of sign or verify init when the key type requires
        // hashing.
        setOperationInitialized(true);
    }

    /**
     * Passes the caller's array through untouched, including null, when it is used whole. For
     * example, offset 2 and length 3 on a 10-byte array give a new 3-byte array holding b[2], b[3]
     * and b[4].
     */
    private byte[] getData4Update(byte[] b, int offset, int length) {
        byte[] result = null;
        if (b == null || (offset == 0 && b.length == length)) {
            result = b;
        } else {
            result = new byte[length];
            System.arraycopy(b, offset, result, 0, length);
        }
        return result;
    }

    private void updateInternal(byte[] buffer) throws PKCS11Exception {
        ensureInitialized();
        if (dataDebug != null) {
            Util.log(dataDebug,
                    this.getClass().getName() + ".engineUpdate, input=" + ByteArrayUtil.toHexString(buffer));
        }
        // Casts the active key to Pkcs11Key only to read its CK key type, which decides between
        // digesting and direct sign/verify updates.
        Pkcs11Key key = (Pkcs11Key) (isSignOperation() ? getPrivateKey() : getPublicKey());
        if (isHashingRequired(key.getCkKeyType())) {
            this.getCryptoki().C_DigestUpdate(getSession().getSessionId(), buffer);
        } else {
            if (isSignOperation()) {
                this.getCryptoki().C_SignUpdate(getSession().getSessionId(), buffer);
            } else {
                this.getCryptoki().C_VerifyUpdate(getSession().getSessionId(), buffer);
            }
        }
    }

    @Override
    protected boolean engineVerify(final byte[] signature) throws SignatureException {
        if (Util.isDebug()) {
            Util.log(this.getClass().getName() + ".engineVerify(signature)");
        }
        // Rejects verification if the last init was for signing.
        if (isSignOperation()) {
            throw new SignatureException("Sign operation started.");
        }
        try {
            Boolean result = (Boolean) LoginController.doReleasableAction(pkcs11Common, new LoginController.Action() {

                @Override
                public Object doAction() throws PKCS11Exception {
                    return new Boolean(verifyInternal(signature));
                }
            });
            if (Util.isDebug()) {
                Util.log("engineVerify: " + result);
            }
            return result;
        } finally {
            setOperationInitialized(false);
            // Destroys the public key object created for this verification, even on failure.
            // reInitialize creates a new one on the next update.
            getSessionPublicKey().destroy();
        }
    }

    private boolean verifyInternal(final byte[] signature) throws PKCS11Exception {
        // Clones the signature so that the in-place reverse below never changes the caller's
        // array.
        byte[] signatureClone = (byte[]) signature.clone();
        if (dataDebug != null) {
            Util.log(dataDebug, this.getClass().getName()
                    + ".engineVerify, signature=" + ByteArrayUtil.toHexString(signatureClone));
        }
        if (reverse) {
            if (Util.isDebug()) {
                Util.log("reversing signature");
            }
            AttributeConverter.reverse(signatureClone);
            if (dataDebug != null) {
                Util.log(dataDebug, this.getClass().getName()
                        + ".engineVerify, signatureAfterReverse=" + ByteArrayUtil.toHexString(signatureClone));
            }
        }
        try {
            if (isHashingRequired(getPublicKey().getCkKeyType())) {
                byte[] digest = this.getCryptoki().C_DigestFinal(getSession().getSessionId());
                if (dataDebug != null) {
                    Util.log(dataDebug,
                            this.getClass().getName() + ".engineVerify, digest=" + ByteArrayUtil.toHexString(digest));
                }
                // Verification is started only after the digest is finished, then checked with one
                // C_Verify over the digest.
                initVerifyInternal();
                this.getCryptoki().C_Verify(getSession().getSessionId(), digest, signatureClone);
            } else {
                this.getCryptoki().C_VerifyFinal(getSession().getSessionId(), signatureClone);
            }
        } catch (PKCS11Exception e) {
            // CKR_SIGNATURE_INVALID becomes a false result, and any other token error propagates.
            // Reaching the end without an exception means the signature matched.
            if (e.getErrorCode() == PKCS11Constants.CKR_SIGNATURE_INVALID) {
                return false;
            }
            throw e;
        }
        return true;
    }

    /**
     * The mechanism comes from the subclass mapping for the private key's type, and the key handle
     * from the session object resolved at init.
     */
    private synchronized void initSignInternal() throws ProviderException, PKCS11Exception {
        CK_MECHANISM ck_mechanism = new CK_MECHANISM();
        ck_mechanism.mechanism = getMechanism(getPrivateKey().getCkKeyType());
        this.getCryptoki().C_SignInit(getSession().getSessionId(), ck_mechanism, getSessionPrivateKey().getHandle());
    }

    /**
     * The digest mechanism needs no key and comes only from getHashMechanism.
     */
    private void initDigest() throws PKCS11Exception {
        CK_MECHANISM ck_mechanism = new CK_MECHANISM();
        ck_mechanism.mechanism = getHashMechanism();
        this.getCryptoki().C_DigestInit(getSession().getSessionId(), ck_mechanism);
    }

    private synchronized void initVerifyInternal() throws PKCS11Exception, ProviderException {
        CK_MECHANISM ck_mechanism = new CK_MECHANISM();
        ck_mechanism.mechanism = getMechanism(getPublicKey().getCkKeyType());
        this.getCryptoki().C_VerifyInit(getSession().getSessionId(), ck_mechanism, getSessionPublicKey().getHandle());
    }
}

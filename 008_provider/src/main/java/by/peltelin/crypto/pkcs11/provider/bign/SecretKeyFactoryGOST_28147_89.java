/*
 * Implements a JCA secret-key factory for 32-byte GOST 28147-89 keys kept as objects on a PKCS#11
 * token, with all token access going through one shared Pkcs11Common that holds the cryptoki, the
 * session and the virtual slot. engineGenerateSecret either wraps an existing token key reference
 * or imports raw key bytes as a new token object, which is then given a generated CKA_ID.
 * engineGetKeySpec goes the other way: it returns a reference spec, or finds the unique token
 * object by its template and reads back its value and parameter OID. Both methods call
 * initVirtualSlot first, so a slot is chosen before any session use, and token work runs inside
 * LoginController actions.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.PeltelinExtensions;
import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;
import by.peltelin.crypto.pkcs11.provider.LoginController;
import by.peltelin.crypto.pkcs11.provider.PeltelinProvider;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Common;
import by.peltelin.crypto.pkcs11.provider.Pkcs11ParametersFactory;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Session;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.Pkcs11VirtualToken;
import by.peltelin.crypto.pkcs11.provider.ProviderDependent;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.provider.KeyGenParameterOID;
import by.peltelin.crypto.provider.KeyGenParameterSpec;
import by.peltelin.crypto.provider.Pkcs11KeySpec;
import by.peltelin.crypto.provider.SecretKeyGostSpec;

import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

import sun.security.util.DerInputStream;
import sun.security.util.ObjectIdentifier;

public abstract class SecretKeyFactoryGOST_28147_89 extends SecretKeyFactorySpi
        implements ProviderDependent, PKCS11Constants, PeltelinExtensions {

    /**
     * The shared per-factory state behind every getter below; the LoginController actions receive
     * this same object, so slot changes made inside an action stay in effect for this factory.
     */
    private Pkcs11Common pkcs11Common = new Pkcs11Common(true);

    PKCS11 getCryptoki() {
        return pkcs11Common.getCryptoki();
    }

    Pkcs11Session getSession() {
        return pkcs11Common.getSession();
    }

    Pkcs11VirtualToken getVirtualToken() {
        return pkcs11Common.getVirtualToken();
    }

    long getVirtualSlotId() {
        return pkcs11Common.getVirtualSlotId();
    }
    
    /**
     * initVirtualSlot reads this getter rather than getVirtualSlotId to test whether a slot has
     * been chosen, with 0 meaning none.
     */
    long getTheVirtualSlotId() {
        return pkcs11Common.getTheVirtualSlotId();
    }

    void setVirtualSlotId(long virtualSlotId) {
        pkcs11Common.setVirtualSlotId(virtualSlotId);
    }

    void release() {
        pkcs11Common.release();
    }

    @Override
    protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {

        if (Util.isDebug()) {
            Util.log(this.getClass().getName() + ".engineGenerateSecret(" + keySpec + ")");
        }

        initVirtualSlot();
        SecretKey result = null;

        // support generating SecretKeyGOST_28147_89 from Pkcs11KeySpec
        if (keySpec instanceof Pkcs11KeySpec) {

            Pkcs11KeySpec skSpec = (Pkcs11KeySpec) keySpec;
            // This branch makes no token call: the key only records the slot and id, and whether
            // such an object exists is checked only when its value is later read through
            // getSecretKeyHandle.
            result = new SecretKeyGOST_28147_89(skSpec.getVirtualSlotId(), skSpec.getId());

        // support generating a SecretKeyGOST_28147_89 key from the byte[] key, creating an object on the token
        } else if (keySpec instanceof SecretKeyGostSpec) {

            final SecretKeyGostSpec skSpec = (SecretKeyGostSpec) keySpec;
            // Imported keys always go to the provider's default token slot, replacing any slot
            // chosen earlier, including one that initVirtualSlot kept.
            setVirtualSlotId(getProvider().getDefaultVirtualToken().getVirtualSlotId());

            // doAction may only throw PKCS11Exception, so an InvalidKeySpecException from
            // validation is stored with setException and null is returned instead.
            LoginController.LoginExceptionAction action = new LoginController.LoginExceptionAction() {
                @Override
                public Object doAction() throws PKCS11Exception {
                    try {
                        return createSecretKey(skSpec);
                    } catch (InvalidKeySpecException e) {
                        setException(e);
                        return null;
                    }
                }
            };
            // When the action stored an exception, the returned value is null and the stored
            // exception is rethrown just below.
            result = (SecretKey) LoginController.doReleasableAction(pkcs11Common, action);

            if (action.getException() != null) {
                // The cast holds because setException in the action above is only ever called with
                // an InvalidKeySpecException.
                throw (InvalidKeySpecException) (action.getException());
            }

        } else {
            throw new InvalidKeySpecException("Unsupported key specification.");
        }

        return result;
    }


    /**
     * The object is created first without a CKA_ID; the id is then derived from the new handle and
     * written back onto the object, so the template never carries an id.
     */
    private SecretKey createSecretKey(SecretKeyGostSpec skSpec) throws InvalidKeySpecException, PKCS11Exception {

        SecretKeyGOST_28147_89 result = null;
        TemplateBuilder secretKeyTpl = getCkTemplate(skSpec);
        if (Util.isDebug()) {
            Util.log("creating secret key");
        }
        long secretKeyHandle = Pkcs11Tool.createObject(getCryptoki(), getSession(), secretKeyTpl.toCkAttributeArray());
        if (Util.isDebug()) {
            Util.log("created secret key handle: " + secretKeyHandle);
        }

        // Generating and storing the id happen under one lock shared through Pkcs11Tool, so no
        // other holder of that lock can generate an id between these two steps.
        synchronized (Pkcs11Tool.SECRET_KEY_ID_GENERATOR_LOCK) {
            byte[] id = Pkcs11Tool.generateSecretKeyId(getCryptoki(), getSession(), secretKeyHandle);
            if (Util.isDebug()) {
                Util.log("created secret key id: " + ByteArrayUtil.toHexString(id));
            }
            Pkcs11Tool.setAttributeValue(getCryptoki(), getSession(), secretKeyHandle, CKA_ID, id);
            // The returned key keeps only the slot and the CKA_ID, not the handle;
            // getSecretKeyHandle later finds the object again by the key's template.
            result = new SecretKeyGOST_28147_89(getVirtualSlotId(), id);
        }

        return result;
    }


    private TemplateBuilder getCkTemplate(SecretKeyGostSpec skSpec) throws InvalidKeySpecException {
        // A null value or any length other than 32, for example 31 or 33 bytes, is rejected before
        // any token call is made.
        if (skSpec.getValue() == null || skSpec.getValue().length != 32) {
            throw new InvalidKeySpecException("GOST_28147_89 key value length must be 32 bytes.");
        }

        // The single persistence flag sets both CKA_PRIVATE and CKA_TOKEN: a persistent key
        // becomes a private token object, and a non-persistent one becomes a non-private session
        // object.
        TemplateBuilder tb = buildCkTemplate(skSpec.isTokenPersistent(), skSpec.isTokenPersistent(), skSpec.getValue());

        try {
            // The parameter spec becomes extra attributes appended after the base ones; the
            // checked InvalidAlgorithmParameterException is rewrapped, keeping its cause, so that
            // callers only see InvalidKeySpecException.
            tb.append(Pkcs11ParametersFactory.createKeyGenParameterCkTemplate((AlgorithmParameterSpec) skSpec.getParameterSpec()));
        } catch (InvalidAlgorithmParameterException e) {
            InvalidKeySpecException e1 = new InvalidKeySpecException(e.getMessage());
            e1.initCause(e);
            throw e1;
        }

        return tb;
    }


    private TemplateBuilder buildCkTemplate(boolean isPrivate, boolean isToken, byte[] value) {
        TemplateBuilder tb = new TemplateBuilder();

        // The key is created with every usage enabled: encrypt, decrypt, wrap, unwrap, sign and
        // verify.
        tb.append(CKA_CLASS, CKO_SECRET_KEY);
        // vendor-defined GOST 28147-89 key type
        tb.append(CKA_KEY_TYPE, -1911554046);
        tb.append(CKA_TOKEN, isToken);
        tb.append(CKA_PRIVATE, isPrivate);

        tb.append(CKA_DECRYPT, true);
        tb.append(CKA_ENCRYPT, true);
        tb.append(CKA_WRAP, true);
        tb.append(CKA_UNWRAP, true);

        // the key value must stay readable for engineGetKeySpec
        tb.append(CKA_EXTRACTABLE, true);
        tb.append(CKA_SENSITIVE, false);

        tb.append(CKA_SIGN, true);
        tb.append(CKA_VERIFY, true);

        tb.append(CKA_VALUE, value);

        return tb;
    }


    @Override
    protected KeySpec engineGetKeySpec(final SecretKey secretKey, Class keyClass) throws InvalidKeySpecException {

        if (Util.isDebug()) {
            Util.log(this.getClass().getName() + ".engineGenerateSecret(" + Util.getClassName(secretKey) + ", " + keyClass+ ")");
        }

        initVirtualSlot();
        KeySpec result = null;

        if (secretKey == null || !(secretKey instanceof SecretKeyGOST_28147_89)){
            throw new InvalidKeySpecException("Invalid secret key instance.");
        }

        // isAssignableFrom also accepts a requested superclass of the spec type, and the result is
        // always a plain Pkcs11KeySpec built from the key's slot and id.
        if (Pkcs11KeySpec.class.isAssignableFrom(keyClass)) {
            result = new Pkcs11KeySpec(((SecretKeyGOST_28147_89) secretKey).getVirtualSlotId(), ((SecretKeyGOST_28147_89) secretKey).getId());
        }
        else if (SecretKeyGostSpec.class.isAssignableFrom(keyClass)) {
            // Reading the key value needs the session, so it runs inside a login action in the
            // same way that key creation does.
            result = (KeySpec) LoginController.doReleasableAction(pkcs11Common, new LoginController.Action() {
                @Override
                public Object doAction() throws PKCS11Exception {
                    return getSecretKeySpec((SecretKeyGOST_28147_89) secretKey);
                }
            });
        }
        else{
            throw new InvalidKeySpecException("Unsupported key specification.");
        }

        return result;
    }


    private SecretKeyGostSpec getSecretKeySpec(SecretKeyGOST_28147_89 secretKey) throws PKCS11Exception {

        // The shared slot is switched to the key's own slot before the lookup, and that slot
        // remains set for later calls on this factory.
        setVirtualSlotId(secretKey.getVirtualSlotId());
        long handle = getSecretKeyHandle(secretKey);

        byte[] keyValue = Pkcs11Tool.getAttributeValueBLOB(getCryptoki(), getSession(), handle, CKA_VALUE);

        // The parameter spec is null when the token returns no value for the attribute.
        KeyGenParameterSpec paramSpec = getParamSpec(handle);
        SecretKeyGostSpec result = new SecretKeyGostSpec(keyValue, paramSpec);

        return result;
    }


    /**
     * Reads the attribute as raw DER and parses a single OID from it; an IOException from a
     * malformed encoding becomes an unchecked ProviderException, because the action may only throw
     * PKCS11Exception.
     */
    private KeyGenParameterSpec getParamSpec(long handle) throws PKCS11Exception {
        // vendor-defined attribute holding the DER-encoded parameter set OID
        byte[] oidEnc = Pkcs11Tool.getAttributeValueBLOB(getCryptoki(), getSession(), handle, -1911554046L);

        if (oidEnc == null) {
            return null;
        } else {
            try {
                ObjectIdentifier oid = new DerInputStream(oidEnc).getOID();
                KeyGenParameterSpec result = new KeyGenParameterOID(oid);
                return result;
            } catch (IOException e) {
                ProviderException e1 = new ProviderException(e.getMessage());
                e1.initCause(e);
                throw e1;
            }
        }
    }

    @Override
    protected SecretKey engineTranslateKey(SecretKey secretKey) throws InvalidKeyException {
        if (Util.isDebug()) {
            Util.log(this.getClass().getName() + ".engineTranslateKey(" + Util.getClassName(secretKey) + ")");
        }
        // Translation is not offered: after the optional log line this always throws
        // UnsupportedOperationException rather than InvalidKeyException.
        throw new UnsupportedOperationException();
    }

    /**
     * The key's template must match exactly one token object; zero matches or several matches both
     * end in a ProviderException instead of choosing one.
     */
    private long getSecretKeyHandle(SecretKeyGOST_28147_89 secretKey) throws PKCS11Exception {

        if (secretKey == null){
            throw new ProviderException("Secret key is null.");
        }

        TemplateBuilder secretKeyTpl = secretKey.getCkTemplate();
        long[] secretKeyHandles = Pkcs11Tool.findObjects(getCryptoki(), getSession(), secretKeyTpl.toCkAttributeArray());

        if (secretKeyHandles == null || secretKeyHandles.length == 0)
        {
            throw new ProviderException("Failed to find any secret key on token with the specified id.");
        }
        else if (secretKeyHandles.length > 1)
        {
            throw new ProviderException("Too many secret keys found on token with the specified id.");
        }

        return secretKeyHandles[0];
    }

    /**
     * Subclasses bind the factory to a provider, whose default virtual token supplies the slot for
     * imports and for initVirtualSlot.
     */
    public abstract PeltelinProvider getProvider();

    public void initVirtualSlot() {
        // A slot id of 0 means none has been chosen yet; only then is the provider's default
        // token slot used, so an explicitly set slot is kept.
        if(getTheVirtualSlotId() == 0 ) {
            setVirtualSlotId(getProvider().getDefaultVirtualToken().getVirtualSlotId());
        }
    }
}

/*
 * Converts KeyBdhSpec values (L, R, P, G and a key value) into session key objects on a PKCS#11
 * token, and reads them back into specs. Both generate methods first choose a slot. Inside
 * LoginController.doReleasableAction they create the object from a template, derive a key
 * identifier from a temporary PublicKeyBdh and write it as CKA_ID. They return an Ephemer key that
 * holds only slot id and object handle. The private path also derives the matching public object
 * to obtain the public value for the identifier. engineGetKeySpec reverses this, reading
 * attributes by handle; engineTranslateKey is not supported.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.PeltelinExtensions;
import by.peltelin.crypto.pkcs11.provider.KeyPairGeneratorAbstr;
import by.peltelin.crypto.pkcs11.provider.KeyParamsListBdh;
import by.peltelin.crypto.pkcs11.provider.LoginController;
import by.peltelin.crypto.pkcs11.provider.PeltelinProvider;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Common;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Session;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.Pkcs11VirtualToken;
import by.peltelin.crypto.pkcs11.provider.ProviderDependent;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.provider.KeyBdhSpec;

import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

public abstract class KeyFactoryBDH extends KeyFactorySpi implements ProviderDependent, PeltelinExtensions, PKCS11Constants {
    /**
     * All methods share this instance; a slot override taken from one spec is stored here, not
     * kept per call.
     */
    private Pkcs11Common pkcs11Common = new Pkcs11Common();

    PKCS11 getCryptoki() {
        return pkcs11Common.getCryptoki();
    }

    Pkcs11Session getSession() {
        return pkcs11Common.getSession();
    }

    Pkcs11VirtualToken getVirtualToken() {
        return pkcs11Common.getVirtualToken();
    }

    long getTheVirtualSlotId() {
        return pkcs11Common.getTheVirtualSlotId();
    }

    long getVirtualSlotId() {
        return pkcs11Common.getVirtualSlotId();
    }
    
    void setVirtualSlotId(long virtualSlotId) {
        pkcs11Common.setVirtualSlotId(virtualSlotId);
    }
    
    void release() {
        pkcs11Common.release();
    }

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keyspec) throws InvalidKeySpecException {
        if (Util.isDebug()) Util.log(this.getClass().getName() + ".engineGeneratePrivate(" + keyspec + ")");

        // initVirtualSlot sets the default token's slot only when none is chosen; a positive slot
        // id in the spec then overrides it. For example, spec slot 3 creates the objects on slot
        // 3, while spec slot 0 keeps the current slot.
        initVirtualSlot();

        // Only KeyBdhSpec is accepted; any other spec, or null, ends in InvalidKeySpecException.
        if (keyspec != null && keyspec instanceof KeyBdhSpec) {
            final KeyBdhSpec bdhspec = (KeyBdhSpec)keyspec;
            
            if (bdhspec.getVirtualSlotId() > 0) {
                pkcs11Common.setVirtualSlotId(bdhspec.getVirtualSlotId());
            }
            
            return (PrivateKey) LoginController.doReleasableAction(pkcs11Common, new LoginController.Action() {
                @Override
                public Object doAction() throws PKCS11Exception {
                    return loadPrivate(bdhspec);
                }
            });
            

        } else {
            throw new InvalidKeySpecException("Unsupported key specification.");
        }
    }

    private PrivateKey loadPrivate(KeyBdhSpec bdhspec) throws PKCS11Exception {
        // закрытый ключ
        long privKeyHandle = loadPrivateInner(bdhspec);

        // открытый ключ
        long pubKeyHandle = derivePublicKey(privKeyHandle);
        // The spec holds only the private value, so the public value is read as CKA_VALUE of the
        // object derived from the private key.
        byte[] pubKeyValue = Pkcs11Tool.getAttributeValueBLOB(pkcs11Common.getCryptoki(), pkcs11Common.getSession(), pubKeyHandle, CKA_VALUE);

        // создание ключа для определения идентификатора
        KeyParamsListBdh params = new KeyParamsListBdh();
        params.setPrmL(bdhspec.getL());
        params.setPrmR(bdhspec.getR());
        params.setPrmP(bdhspec.getP());
        params.setPrmG(bdhspec.getG());
        // This PublicKeyBdh exists only to feed generateKeyIdentifier and is never returned.
        PublicKeyBdh pubKey = new PublicKeyBdh(pkcs11Common.getVirtualSlotId(), params, pubKeyValue, null);

        // идентификатор ключа
        byte[] keyId = KeyPairGeneratorAbstr.generateKeyIdentifier(pubKey);
        // Both objects get the same identifier so the private key and its derived public key can
        // be matched as a pair.
        Pkcs11Tool.setAttributeValue(pkcs11Common.getCryptoki(), pkcs11Common.getSession(), pubKeyHandle, CKA_ID, keyId);
        Pkcs11Tool.setAttributeValue(pkcs11Common.getCryptoki(), pkcs11Common.getSession(), privKeyHandle, CKA_ID, keyId);

        // закрытый ключ
        PrivateKeyBdhEphemer result = new PrivateKeyBdhEphemer();
        result.setVirtualSlotId(pkcs11Common.getVirtualSlotId());
        result.setHandle(privKeyHandle);

        return result;
    }

    private long loadPrivateInner(KeyBdhSpec bdhspec) throws PKCS11Exception {
        TemplateBuilder privKeyTpl = buildPrivateKeyTemplate(bdhspec);

        long result = Pkcs11Tool.createObject(pkcs11Common.getCryptoki(), pkcs11Common.getSession(), privKeyTpl.toCkAttributeArray());
        return result;
    }

    protected TemplateBuilder buildPrivateKeyTemplate(KeyBdhSpec bdhspec) {
        TemplateBuilder tb = new TemplateBuilder();
        tb.append(CKA_CLASS, CKO_PRIVATE_KEY);
        // The numeric key type and the four parameter attribute codes below recur in
        // buildPublicKeyDeriveTemplate, buildPublicKeyTemplate and getKeyBdhSpec. Changing them in
        // one place breaks the round trip from spec to object and back.
        tb.append(CKA_KEY_TYPE, -1912602620);
        tb.append(CKA_TOKEN, false);
        // Under PKCS#11, CKA_PRIVATE true means the object can be reached only in a logged-in
        // session, unlike the public template which sets it false.
        tb.append(CKA_PRIVATE, true);
        tb.append(CKA_DERIVE, true);
        tb.append(CKA_EXTRACTABLE, true);
        // These four attribute codes hold L, R, P and G in that order; getKeyBdhSpec reads L and R
        // back as int and P and G as byte arrays.
        tb.append(-1912602605L, bdhspec.getL());
        tb.append(-1912602604L, bdhspec.getR());
        tb.append(-1912602603L, bdhspec.getP());
        tb.append(-1912602602L, bdhspec.getG());
        tb.append(CKA_VALUE, bdhspec.getValue());

        return tb;
    }
    
    private long derivePublicKey(long privKeyHandle) throws PKCS11Exception {
        TemplateBuilder pubKeyTpl = buildPublicKeyDeriveTemplate();
        
        CK_MECHANISM mechanism = new CK_MECHANISM();
        // A numeric mechanism with no parameter is passed to C_DeriveKey together with the private
        // handle, and the new object's handle is returned.
        mechanism.mechanism = -1912602572L;
        
        long result = pkcs11Common.getCryptoki().C_DeriveKey(pkcs11Common.getSession().getSessionId(), mechanism, 
                privKeyHandle, pubKeyTpl.toCkAttributeArray());
        
        return result;
    }

    protected TemplateBuilder buildPublicKeyDeriveTemplate() {
        // The derived public object's template lists only class, key type and usage flags.
        TemplateBuilder tb = new TemplateBuilder();
        tb.append(CKA_CLASS, CKO_PUBLIC_KEY);
        tb.append(CKA_KEY_TYPE, -1912602620);
        tb.append(CKA_TOKEN, false);
        tb.append(CKA_VERIFY, true);
        tb.append(CKA_DERIVE, true);
        
        return tb;
    }

    @Override
    protected PublicKey engineGeneratePublic(KeySpec keyspec) throws InvalidKeySpecException {
        if (Util.isDebug()) Util.log(this.getClass().getName() + ".engineGeneratePublic(" + keyspec + ")");

        // Slot selection follows the same rule as engineGeneratePrivate: default first, then a
        // positive slot id from the spec.
        initVirtualSlot();

        if (keyspec != null && keyspec instanceof KeyBdhSpec) {
            final KeyBdhSpec bdhspec = (KeyBdhSpec)keyspec;
            
            if (bdhspec.getVirtualSlotId() > 0) {
                pkcs11Common.setVirtualSlotId(bdhspec.getVirtualSlotId());
            }

            return (PublicKey) LoginController.doReleasableAction(pkcs11Common, new LoginController.Action() {
                @Override
                public Object doAction() throws PKCS11Exception {
                    return loadPublic(bdhspec);
                }
            });
            
        } else {
            throw new InvalidKeySpecException("Unsupported key specification.");
        }
    }

    private PublicKey loadPublic(KeyBdhSpec bdhspec) throws PKCS11Exception {
        // Unlike the private path, the public value is taken straight from the spec, so no
        // derivation is needed.
        long pubKeyHandle = loadPublicInner(bdhspec);

        // создание ключа для определения идентификатора
        KeyParamsListBdh params = new KeyParamsListBdh();
        params.setPrmL(bdhspec.getL());
        params.setPrmR(bdhspec.getR());
        params.setPrmP(bdhspec.getP());
        params.setPrmG(bdhspec.getG());
        PublicKeyBdh pubKey = new PublicKeyBdh(pkcs11Common.getVirtualSlotId(), params, bdhspec.getValue(), null);

        // идентификатор ключа
        byte[] keyId = KeyPairGeneratorAbstr.generateKeyIdentifier(pubKey);
        // Only the public object gets CKA_ID here, since no private object is involved.
        Pkcs11Tool.setAttributeValue(pkcs11Common.getCryptoki(), pkcs11Common.getSession(), pubKeyHandle, CKA_ID, keyId);
        
        // открытый ключ
        PublicKeyBdhEphemer result = new PublicKeyBdhEphemer();
        result.setVirtualSlotId(pkcs11Common.getVirtualSlotId());
        result.setHandle(pubKeyHandle);

        return result;
    }

    private long loadPublicInner(KeyBdhSpec bdhspec) throws PKCS11Exception {
        TemplateBuilder publicKeyTpl = buildPublicKeyTemplate(bdhspec);

        long result = Pkcs11Tool.createObject(pkcs11Common.getCryptoki(), pkcs11Common.getSession(), publicKeyTpl.toCkAttributeArray());
        return result;
    }

    protected TemplateBuilder buildPublicKeyTemplate(KeyBdhSpec bdhspec) {
        TemplateBuilder tb = new TemplateBuilder();
        tb.append(CKA_CLASS, CKO_PUBLIC_KEY);
        tb.append(CKA_KEY_TYPE, -1912602620);
        tb.append(CKA_TOKEN, false);
        tb.append(CKA_PRIVATE, false);
        tb.append(CKA_DERIVE, true);
        tb.append(CKA_EXTRACTABLE, true);
        tb.append(-1912602605L, bdhspec.getL());
        tb.append(-1912602604L, bdhspec.getR());
        tb.append(-1912602603L, bdhspec.getP());
        tb.append(-1912602602L, bdhspec.getG());
        tb.append(CKA_VALUE, bdhspec.getValue());

        return tb;
    }

    @Override
    protected KeySpec engineGetKeySpec(Key key, Class keyClass) throws InvalidKeySpecException {
        if (Util.isDebug()) Util.log(this.getClass().getName() + ".engineGetKeySpec(" + Util.getClassName(key) + ", " + keyClass + ")");

        initVirtualSlot();

        KeyBdhSpec result = null;
        // keyClass must be KeyBdhSpec or a subtype; the returned spec is always a plain
        // KeyBdhSpec.
        if (keyClass != null && KeyBdhSpec.class.isAssignableFrom(keyClass)) {
            if (key instanceof PublicKeyBdh) {
                PublicKeyBdh publicKey = (PublicKeyBdh) key;

                // A PublicKeyBdh already carries its value and parameters, so this branch makes no
                // token call; the slot id is the factory's current slot, not one taken from the
                // key.
                byte[] keyValue = publicKey.getKeyValue();
                KeyParamsListBdh params = publicKey.getParameters();
                result = new KeyBdhSpec(params.getPrmL(), params.getPrmR(), params.getPrmP(), params.getPrmG(), keyValue);
                result.setVirtualSlotId(pkcs11Common.getVirtualSlotId());

            } else if (key instanceof PrivateKeyBdh) {
                final PrivateKeyBdh privateKey = (PrivateKeyBdh) key;
                long handle = 0;

                // поиск закрытого ключа в token-е
                result = (KeyBdhSpec) LoginController.doReleasableAction(pkcs11Common, new LoginController.Action() {
                    @Override
                    public Object doAction() throws PKCS11Exception {
                        // The object is located by matching the key's attribute template, and its
                        // attributes are then read by the found handle.
                        long foundHandle = Pkcs11Tool.findObject(pkcs11Common.getCryptoki(), pkcs11Common.getSession(), privateKey.getCkTemplate().toCkAttributeArray());
                        return getKeyBdhSpec(foundHandle);
                    }
                });

            } else if (key instanceof PrivateKeyBdhEphemer) {
                final PrivateKeyBdhEphemer privateKey = (PrivateKeyBdhEphemer) key;
                // Ephemer keys already hold their handle, so the attributes are read directly
                // without a search.
                final long handle = privateKey.getHandle();

                result = (KeyBdhSpec) LoginController.doReleasableAction(pkcs11Common, new LoginController.Action() {
                    @Override
                    public Object doAction() throws PKCS11Exception {
                        return getKeyBdhSpec(handle);
                    }
                });

            } else if (key instanceof PublicKeyBdhEphemer) {
                final PublicKeyBdhEphemer publicKey = (PublicKeyBdhEphemer) key;
                final long handle = publicKey.getHandle();

                result = (KeyBdhSpec) LoginController.doReleasableAction(pkcs11Common, new LoginController.Action() {
                    @Override
                    public Object doAction() throws PKCS11Exception {
                        return getKeyBdhSpec(handle);
                    }
                });

            } else {
                throw new InvalidKeySpecException("Invalid key instance.");
            }

        } else {
            throw new InvalidKeySpecException("Unsupported key specification.");
        }

        return result;
    }

    private KeyBdhSpec getKeyBdhSpec(long handle) throws PKCS11Exception {
        // Five attributes are read from the same handle and passed to the KeyBdhSpec constructor
        // in the order L, R, P, G, value.
        byte[] keyValue = Pkcs11Tool.getAttributeValueBLOB(pkcs11Common.getCryptoki(), pkcs11Common.getSession(), handle, CKA_VALUE);
        int paramL = Pkcs11Tool.getAttributeValueInt(pkcs11Common.getCryptoki(), pkcs11Common.getSession(), handle, -1912602605L);
        int paramR = Pkcs11Tool.getAttributeValueInt(pkcs11Common.getCryptoki(), pkcs11Common.getSession(), handle, -1912602604L);
        byte[] paramP = Pkcs11Tool.getAttributeValueBLOB(pkcs11Common.getCryptoki(), pkcs11Common.getSession(), handle, -1912602603L);
        byte[] paramG = Pkcs11Tool.getAttributeValueBLOB(pkcs11Common.getCryptoki(), pkcs11Common.getSession(), handle, -1912602602L);
        
        KeyBdhSpec result = new KeyBdhSpec(paramL, paramR, paramP, paramG, keyValue);
        // The spec records the factory's current slot, so a later engineGeneratePrivate or
        // engineGeneratePublic with this spec targets that slot.
        result.setVirtualSlotId(pkcs11Common.getVirtualSlotId());
        
        return result;
    }

    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        // Throws whatever the debug flag.
        if (Util.isDebug()) Util.log(this.getClass().getName() + ".engineTranslateKey(" + Util.getClassName(key) + ")");

        // не используется
        throw new UnsupportedOperationException();
    }

    public abstract PeltelinProvider getProvider();
    
    /**
     * Инициализация номера виртуального слота текущим номером по умолчанию
     */
    public void initVirtualSlot() {
        // Unlike the key generator, this factory always falls back to the provider's default
        // virtual token when no slot is chosen.
        if (getTheVirtualSlotId() == 0) {
            setVirtualSlotId(getProvider().getDefaultVirtualToken().getVirtualSlotId());
        }
    }
    
}

/*
 * Derives an AvTLS master secret on a PKCS#11 token from an ephemeral BDH private key and the
 * other party's public value, exposed as a JCE KeyGeneratorSpi. engineInit with an
 * AvTLSMasterSecretParameterSpec stores the private key, the byte-reversed peer value and the
 * key's virtual slot. engineGenerateKey then runs generateSecretKey under LoginController, which
 * calls C_DeriveKey, tags the new token object with a generated CKA_ID and wraps it as a
 * SecretKeyAvTLSMasterSecret. reset clears the fields after every generation, so each derived key
 * needs its own engineInit call.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;
import by.peltelin.crypto.pkcs11.provider.LoginController;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Common;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Session;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.Pkcs11VirtualToken;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.provider.AvTLSMasterSecretParameterSpec;
import by.peltelin.crypto.provider.PublicVA;
import by.peltelin.crypto.provider.PublicVB;

import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidAlgorithmParameterException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * 
 * <p>
 * Реализация KeyGeneratorSpi для ключей
 * {@link SecretKeyAvTLSMasterSecret}
 * 
 */
public class KeyGeneratorAvTLSMasterSecret extends KeyGeneratorSpi implements BignExtensions, PKCS11Constants {

    /**
     * Holds the cryptoki module, session and virtual slot used by the token calls here; the
     * accessor methods below only delegate to it.
     */
    private Pkcs11Common       pkcs11Common = new Pkcs11Common(true);

    /**
     * Base key for the derivation, set only by initParameter and cleared by reset; its handle and
     * virtual slot decide where C_DeriveKey runs.
     */
    private PrivateKeyBdhEphemer  privateKey;
    
    private byte[] otherPartyPublicValue;

    protected PKCS11 getCryptoki() {
        return pkcs11Common.getCryptoki();
        }

    protected Pkcs11Session getSession() {
        return pkcs11Common.getSession();    
        }

    long getVirtualSlotCount() {
        return pkcs11Common.getVirtualSlotCount();
        }

    protected long getVirtualSlotId() {
        return pkcs11Common.getVirtualSlotId();    
        }

    long getTheVirtualSlotId() {
        return pkcs11Common.getTheVirtualSlotId();
        }

    Pkcs11VirtualToken getVirtualToken() {
        return pkcs11Common.getVirtualToken();
        }

    void release() {
        pkcs11Common.release();
        }

    void setVirtualSlotId(long virtualSlotId) {
        pkcs11Common.setVirtualSlotId(virtualSlotId);
        }

    /**
     * Neither this overload nor the key-size one can supply the private key and peer value the
     * derivation needs, so both always throw UnsupportedOperationException after the debug log.
     */
    @Override
    protected void engineInit(SecureRandom random) {
        if (Util.isDebug()) {
            Util.log(getClass().getName() + ".engineInit(" + Util.getClassName(random) + ")");
        }
        throw new UnsupportedOperationException();
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        if (Util.isDebug()) {
            Util.log(getClass().getName() + ".engineInit(" + params + ", " + Util.getClassName(random) + ")");
        }
        initParameter(params);
        initSecureRandom(random);
    }
    private void initParameter(AlgorithmParameterSpec algorithmparameterspec) throws InvalidAlgorithmParameterException {
        if (!(algorithmparameterspec instanceof AvTLSMasterSecretParameterSpec)) {
            throw new InvalidAlgorithmParameterException("Invalid algorithm parameter specification.");
        } else {
            AvTLSMasterSecretParameterSpec spec = (AvTLSMasterSecretParameterSpec) (algorithmparameterspec);
            if (!(spec.getPrivateKey() instanceof PrivateKeyBdhEphemer)) {
                throw new InvalidAlgorithmParameterException("Invalid private key type");
            }
            privateKey = (PrivateKeyBdhEphemer) spec.getPrivateKey();
            
            // the other party's public value is passed to the token in reversed byte order
            PublicKey publicV = spec.getPublicV();
            // The peer value may come as either side's value, VA or VB, and both branches fill the
            // same field; if this check fails after the private key check passed, privateKey stays
            // set until the next reset or init.
            if (publicV instanceof PublicVA) {
                otherPartyPublicValue = ByteArrayUtil.reverseRet(((PublicVA) publicV).getVAValue());
            } else if (publicV instanceof PublicVB) {
                otherPartyPublicValue = ByteArrayUtil.reverseRet(((PublicVB) publicV).getVBValue());
            } else {
                throw new InvalidAlgorithmParameterException("Other side publicV must be either PublicVA or PublicVB instance");
            }

            // Switches the shared Pkcs11Common to the private key's virtual slot, because a
            // PKCS#11 object handle is only meaningful on the token where that object was created.
            setVirtualSlotId(privateKey.getVirtualSlotId());

            return;
        }
    }

    private void initSecureRandom(SecureRandom random) {
    }
    
    @Override
    protected void engineInit(int keySize, SecureRandom random) {
        if (Util.isDebug()) {
            Util.log(getClass().getName() + ".engineInit(" + keySize + ", " + Util.getClassName(random) + ")");
        }
        throw new UnsupportedOperationException();
    }

    @Override
    protected SecretKey engineGenerateKey() {
        if (Util.isDebug()) {
            Util.log(getClass().getName() + ".engineGenerateKey()");
        }
        try {
            // The derivation runs inside LoginController.doReleasableAction with this generator's
            // Pkcs11Common, and the Object it returns is cast back to SecretKey.
            return (SecretKey) LoginController.doReleasableAction(pkcs11Common, new LoginController.Action() {
                public Object doAction() throws PKCS11Exception {
                    return generateSecretKey();
                }
            });
        } finally {
            if (Util.isDebug()) {
                Util.log(getClass().getName() + ".engineGenerateKey() end");
            }
            // Clearing the fields in finally, on success and on failure, means a second
            // engineGenerateKey without a new engineInit finds privateKey null instead of reusing
            // old input.
            reset();
        }
    }
    
    private SecretKey generateSecretKey() throws PKCS11Exception {
        long secretKeyHandle;
        
        CK_MECHANISM mechanism = new CK_MECHANISM();
        // The mechanism parameter is the reversed peer value itself with no wrapping structure;
        // privateKey supplies the base key handle and getSecretKeyTpl the attributes of the
        // derived object.
        mechanism.mechanism = CKM_AVTLS_BDH_MASTER_KEY_DERIVE;
        
        mechanism.pParameter = otherPartyPublicValue;
        
        if (Util.isDebug()) {
            Util.log(getClass().getName() + ".generateSecretKey(): pkcs11 derive start");
        }
        secretKeyHandle = getCryptoki().C_DeriveKey(getSession().getSessionId(), mechanism, 
                privateKey.getHandle(), getSecretKeyTpl().toCkAttributeArray());
        if (Util.isDebug()) {
            Util.log(getClass().getName() + ".generateSecretKey(): pkcs11 derive end");
        }
        
        // assign a generated identifier to the derived key
        byte[] keyId = BignUtils.generateSecretKeyId(getCryptoki(), getSession(), secretKeyHandle);
    
        // The returned key object carries the virtual slot id and this identifier rather than the
        // handle, so CKA_ID is written to the token object before that key is built.
        Pkcs11Tool.setAttributeValue(getCryptoki(), getSession(), secretKeyHandle, 
                CKA_ID, keyId);
        
        // With a long and a byte[] this resolves to the two-argument overload, which builds the
        // key from getVirtualSlotId() and keyId.
        return createSecretKey(secretKeyHandle, keyId);
    }

    protected SecretKey createSecretKey(final long secretKeyHandle) throws PKCS11Exception {
        
        // assign a generated identifier to the key
        byte[] id = BignUtils.generateSecretKeyId(getCryptoki(), getSession(), secretKeyHandle);
    
        Pkcs11Tool.setAttributeValue(getCryptoki(), getSession(), secretKeyHandle, 
                CKA_ID, id);
    
        return createSecretKey(getVirtualSlotId(), id);
    }

    protected SecretKey createSecretKey(final long virtualSlotId, byte[] keyIdentifier) {
        return new SecretKeyAvTLSMasterSecret(getVirtualSlotId(), keyIdentifier);
    }
    
    /**
     * Template for the derived master secret: a token object of generic secret type that may wrap,
     * unwrap, sign, verify and derive but not encrypt or decrypt, and that is extractable and not
     * sensitive.
     */
    private TemplateBuilder getSecretKeyTpl() {
        final TemplateBuilder tb = new TemplateBuilder();       
        tb.append(CKA_CLASS, CKO_SECRET_KEY);
        tb.append(CKA_KEY_TYPE, CKK_GENERIC_SECRET);
        tb.append(CKA_TOKEN, true);
        tb.append(CKA_DECRYPT, false);
        tb.append(CKA_ENCRYPT, false);
        tb.append(CKA_WRAP, true);
        tb.append(CKA_UNWRAP, true);
        tb.append(CKA_EXTRACTABLE, true);
        tb.append(CKA_SENSITIVE,  false);
        tb.append(CKA_SIGN, true);
        tb.append(CKA_VERIFY, true);
        tb.append(CKA_DERIVE, true);
        return tb;
    }
    
    private void reset() {
        privateKey  = null;
        otherPartyPublicValue = null;
    }

}

package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;
import by.peltelin.crypto.pkcs11.provider.LoginController;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Common;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.provider.AvTLSKeyMaterialParameterSpec;

import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidAlgorithmParameterException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Derives the key material of a TLS connection (the belt encryption key and the MAC key, one
 * generic secret on the token) from a {@link SecretKeyAvTLSMasterSecret} and the client and
 * server random values, through CKM_AVTLS_KEY_AND_MAC_DERIVE. The key is what
 * Cipher "TLSBelTMac/CTR" takes.
 */
public class KeyGeneratorAvTLSKeyMaterial extends KeyGeneratorSpi implements BignExtensions, PKCS11Constants {

    private Pkcs11Common pkcs11Common = new Pkcs11Common(true);

    /**
     * Set by engineInit(params, random) and cleared after every engineGenerateKey call, so each
     * derivation needs its own engineInit.
     */
    private SecretKeyAvTLSMasterSecret masterSecret;

    private byte[] randoms;

    @Override
    protected void engineInit(SecureRandom random) {
        if (Util.isDebug()) {
            Util.log(getClass().getName() + ".engineInit(" + Util.getClassName(random) + ")");
        }
        // Derivation needs the master secret and the random values of AvTLSKeyMaterialParameterSpec.
        throw new UnsupportedOperationException();
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
        if (Util.isDebug()) {
            Util.log(getClass().getName() + ".engineInit(" + keySize + ", " + Util.getClassName(random) + ")");
        }
        throw new UnsupportedOperationException();
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        if (Util.isDebug()) {
            Util.log(getClass().getName() + ".engineInit(" + params + ", " + Util.getClassName(random) + ")");
        }
        if (!(params instanceof AvTLSKeyMaterialParameterSpec)) {
            throw new InvalidAlgorithmParameterException("Invalid algorithm parameter specification.");
        }
        AvTLSKeyMaterialParameterSpec spec = (AvTLSKeyMaterialParameterSpec) params;
        if (!(spec.getMasterSecret() instanceof SecretKeyAvTLSMasterSecret)) {
            throw new InvalidAlgorithmParameterException("Invalid master secret type");
        }
        masterSecret = (SecretKeyAvTLSMasterSecret) spec.getMasterSecret();
        // the mechanism parameter is the client random followed by the server random
        randoms = ByteArrayUtil.concat(spec.getClientRandom(), spec.getServerRandom());
        // The session must be opened on the slot that holds the master secret.
        pkcs11Common.setVirtualSlotId(masterSecret.getVirtualSlotId());
    }

    @Override
    protected SecretKey engineGenerateKey() {
        if (Util.isDebug()) {
            Util.log(getClass().getName() + ".engineGenerateKey()");
        }
        try {
            return (SecretKey) LoginController.doReleasableAction(pkcs11Common, new LoginController.Action() {
                public Object doAction() throws PKCS11Exception {
                    return generateSecretKey();
                }
            });
        } finally {
            masterSecret = null;
            randoms = null;
        }
    }

    /**
     * Derives the key material on the token from the master secret, gives it a generated CKA_ID
     * and returns a key that names it by slot and identifier.
     */
    private SecretKey generateSecretKey() throws PKCS11Exception {
        long masterSecretHandle = Pkcs11Tool.findObject(pkcs11Common.getCryptoki(), pkcs11Common.getSession(),
                masterSecret.getCkTemplate().toCkAttributeArray());
        if (masterSecretHandle == 0) {
            throw new ProviderException("Failed to find the master secret on token with the specified id.");
        }

        CK_MECHANISM mechanism = new CK_MECHANISM();
        mechanism.mechanism = CKM_AVTLS_KEY_AND_MAC_DERIVE;
        mechanism.pParameter = randoms;

        long keyHandle = pkcs11Common.getCryptoki().C_DeriveKey(pkcs11Common.getSession().getSessionId(), mechanism,
                masterSecretHandle, getKeyMaterialTpl().toCkAttributeArray());

        byte[] keyId = BignUtils.generateSecretKeyId(pkcs11Common.getCryptoki(), pkcs11Common.getSession(), keyHandle);
        Pkcs11Tool.setAttributeValue(pkcs11Common.getCryptoki(), pkcs11Common.getSession(), keyHandle, CKA_ID, keyId);

        return new SecretKeyGeneric(pkcs11Common.getVirtualSlotId(), keyId);
    }

    /**
     * A token object like the master secret, used only to encrypt and decrypt records; its value
     * never leaves the token.
     */
    private TemplateBuilder getKeyMaterialTpl() {
        final TemplateBuilder tb = new TemplateBuilder();
        tb.append(CKA_CLASS, CKO_SECRET_KEY);
        tb.append(CKA_KEY_TYPE, CKK_GENERIC_SECRET);
        tb.append(CKA_TOKEN, true);
        tb.append(CKA_ENCRYPT, true);
        tb.append(CKA_DECRYPT, true);
        tb.append(CKA_EXTRACTABLE, false);
        tb.append(CKA_SENSITIVE, true);
        return tb;
    }
}

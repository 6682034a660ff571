/*
 * Generates ephemeral BDH key pairs on a PKCS#11 token as a JCA KeyPairGenerator. initialize picks
 * the provider's soft or regular virtual token slot and keeps the parameter spec. generateKeyPair
 * then runs generateKeyPairInner under LoginController, which builds public and private templates
 * from the provider's TemplateFactory plus the BDH domain parameters, calls C_GenerateKeyPair and
 * wraps the two handles in PublicKeyBdhEphemer and PrivateKeyBdhEphemer bound to that slot.
 * initialize must come first: with no spec, getPublicParamsTpl throws ProviderException.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.pkcs11.provider.PeltelinProvider;
import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;
import by.peltelin.crypto.pkcs11.provider.KeyPairHandle;
import by.peltelin.crypto.pkcs11.provider.LoginController;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Common;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.TemplateFactory;
import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.provider.KeyPairGenParameterBdhImpl;
import by.peltelin.crypto.provider.KeyPairGenParameterImpl;
import by.peltelin.crypto.provider.KeyPairGenParameterSpec;
import by.peltelin.crypto.provider.Pkcs11SlotIntf;

import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import sun.security.util.ObjectIdentifier;
import sun.security.x509.X500Name;

public class KeyPairGeneratorBdhEphemer extends KeyPairGenerator implements Pkcs11SlotIntf, BignExtensions, PKCS11Constants  {

    /**
     * Default parameter set used when only a key size is given; its OID reaches the token through
     * CKA_PK_PARAMS.
     */
    private static final ObjectIdentifier PARAM_BDH_7_2_2 = AvPKIExtensions.AvCAOidBaseParamsCsk;
    
    private Pkcs11Common pkcs11Common = new Pkcs11Common();
    /**
     * Set only by initialize; read by getPublicParamsTpl to choose between a parameter-set OID and
     * explicit P and G values.
     */
    private KeyPairGenParameterSpec paramSpec;
    
    public KeyPairGeneratorBdhEphemer() {
        super("BDHEphemer");
    }

    @Override
    public KeyPair generateKeyPair() {
        return (KeyPair) LoginController.doReleasableAction(pkcs11Common, new LoginController.Action() {
            public Object doAction() throws PKCS11Exception {
                return generateKeyPairInner();
            }
        });
    }

    private KeyPair generateKeyPairInner() throws PKCS11Exception {
        final TemplateBuilder pubKeyAttr = createPublicKeyTpl();
        final TemplateBuilder privKeyAttr = createPrivateKeyTpl();
        final CK_MECHANISM mechanism = new CK_MECHANISM();
        mechanism.mechanism = CKM_BDH_KEY_PAIR_GEN;
        
        if (Util.isDebug()) {
            Util.log(Util.getClassName(this) + ".generateKeyPairInternal, sessionId: " + pkcs11Common.getSession().getSessionId()
                        + ", mech: " + mechanism.mechanism 
                        + ", pubKeyTpl: " + Util.ckAttributesToString(pubKeyAttr.toCkAttributeArray())
                        + ", privKeyTpl: " + Util.ckAttributesToString(privKeyAttr.toCkAttributeArray()));
        }

        long[] keyPairHandleArray = pkcs11Common.getCryptoki().C_GenerateKeyPair(pkcs11Common.getSession().getSessionId(), mechanism,
                pubKeyAttr.toCkAttributeArray(), privKeyAttr.toCkAttributeArray());
        
        if (Util.isDebug()) {
            Util.log(Util.getClassName(this) + ".generateKeyPairInternal, generated handles: " + Arrays.toString(keyPairHandleArray));
        }

        // KeyPairHandle splits the two handles returned by C_GenerateKeyPair into public and
        // private; each key object gets only its handle and the current slot id here.
        KeyPairHandle keyPairHandle = new KeyPairHandle(keyPairHandleArray);
        
        PrivateKeyBdhEphemer privateKey = new PrivateKeyBdhEphemer();
        privateKey.setHandle(keyPairHandle.getPrivateKey());
        privateKey.setVirtualSlotId(pkcs11Common.getVirtualSlotId());
        
        PublicKeyBdhEphemer publicKey = new PublicKeyBdhEphemer();
        publicKey.setHandle(keyPairHandle.getPublicKey());
        publicKey.setVirtualSlotId(pkcs11Common.getVirtualSlotId());
        
        KeyPair keyPair = new KeyPair(publicKey, privateKey);

        return keyPair;
    }

    /**
     * Public template: the factory's GENERATE defaults for a CKK_BDH public key, followed by the
     * domain parameters.
     */
    private TemplateBuilder createPublicKeyTpl() {
        TemplateBuilder tb = buildPublicKeyTemplate(CKK_BDH); 
        // присвоение параметров bdh
        tb.append(getPublicParamsTpl());
        return tb;    
    }
    
    private TemplateBuilder buildPublicKeyTemplate(int keyType) {
        TemplateBuilder tb = new TemplateBuilder();
        ((PeltelinProvider) getProvider()).getTemplateFactory().getAttributes(TemplateFactory.Operation.GENERATE, CKO_PUBLIC_KEY, keyType, tb);
        return tb;
    }
    
    private TemplateBuilder getPublicParamsTpl() {
        // An OID spec becomes one CKA_PK_PARAMS attribute holding the OID as wrapped by
        // BignUtils.wrapParametersOid; a null OID throws ProviderException.
        if (paramSpec instanceof KeyPairGenParameterImpl) {
            KeyPairGenParameterImpl param = ((KeyPairGenParameterImpl)paramSpec);
            if (param.getParamSetOid() != null) {
                return TemplateBuilder.build(CKA_PK_PARAMS, BignUtils.wrapParametersOid(param.getParamSetOid()));                
            } else {
                throw new ProviderException("Parameter set OID is null.");
            }            
        } else if (paramSpec instanceof KeyPairGenParameterBdhImpl) {
            // Explicit parameters go as CKA_PRIME and CKA_BASE, each byte array reversed before it
            // reaches the token. Any other spec type, including null, throws ProviderException.
            KeyPairGenParameterBdhImpl param = (KeyPairGenParameterBdhImpl) paramSpec;
            
            TemplateBuilder tb = new TemplateBuilder();
            tb.append(CKA_PRIME, ByteArrayUtil.reverseRet(param.getParamP()));
            tb.append(CKA_BASE, ByteArrayUtil.reverseRet(param.getParamG()));
            return tb;
        } else {
            throw new ProviderException();
        }
    }

    private TemplateBuilder createPrivateKeyTpl() {
        TemplateBuilder tb = buildPrivateKeyTemplate(CKK_BDH);
        return tb;
    }
    
    private TemplateBuilder buildPrivateKeyTemplate(int keyType) {
        TemplateBuilder tb = new TemplateBuilder();
        ((PeltelinProvider) getProvider()).getTemplateFactory().getAttributes(TemplateFactory.Operation.GENERATE, CKO_PRIVATE_KEY, keyType, tb);

        // The ephemeral private key is made extractable and not sensitive, with these attributes
        // appended after the factory defaults for a CKK_BDH private key.
        tb.append(CKA_EXTRACTABLE, true);
        tb.append(CKA_SENSITIVE, false);  
        
        return tb;
    }

    @Override
    public void initialize(AlgorithmParameterSpec algorithmparameterspec) throws InvalidAlgorithmParameterException {
        // The virtual slot is chosen before the spec is checked, so an invalid spec still leaves
        // the slot switched to the provider's current token.
        PeltelinProvider provider = (PeltelinProvider) getProvider();
        if (provider.isUsingSoftToken()) {
            pkcs11Common.setVirtualSlotId(provider.getSoftVirtualToken().getVirtualSlotId());
        } else {
            pkcs11Common.setVirtualSlotId(provider.getVirtualToken().getVirtualSlotId());
        }
        
        // Only KeyPairGenParameterBdhImpl and KeyPairGenParameterImpl are accepted; anything else,
        // including null, throws InvalidAlgorithmParameterException and keeps the previous
        // paramSpec.
        if (algorithmparameterspec instanceof KeyPairGenParameterBdhImpl) {
            this.paramSpec = (KeyPairGenParameterBdhImpl) algorithmparameterspec;
        } else if (algorithmparameterspec instanceof KeyPairGenParameterImpl) {
            this.paramSpec = (KeyPairGenParameterImpl) algorithmparameterspec;
        } else {
            throw new InvalidAlgorithmParameterException("Invalid algorithm parameter specification.");
        }        
    }
    
    /**
     * keysize and random are ignored: the generator is initialized with PARAM_BDH_7_2_2 and the
     * subject CN=temp, and any failure is rethrown as InvalidParameterException with the same
     * message.
     */
    @Override
    public void initialize(int keysize, SecureRandom random) {
        try {
            initialize(new KeyPairGenParameterImpl(PARAM_BDH_7_2_2, new X500Name("CN=temp")));
        } catch (Exception e) {
            throw new InvalidParameterException(e.getMessage());
        }
    }
    
    /**
     * The slot accessors delegate to pkcs11Common; setVirtualSlotId can point generation at
     * another slot, but a later initialize call overwrites it.
     */
    @Override
    public long getVirtualSlotCount() {
        return pkcs11Common.getVirtualSlotCount();
    }

    @Override
    public long getVirtualSlotId() {
        return pkcs11Common.getVirtualSlotId();
    }

    @Override
    public void setVirtualSlotId(long virtualSlotId) {
        pkcs11Common.setVirtualSlotId(virtualSlotId);
    }
    
}

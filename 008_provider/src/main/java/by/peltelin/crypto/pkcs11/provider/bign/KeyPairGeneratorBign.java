/*
 * Generates BIGN key pairs on a PKCS#11 token on top of the shared abstract generator. Each
 * initialize path ends with a BIGN parameter spec in parameterBign, or leaves it as it was when
 * the spec goes only to the base class. That spec then drives the domain-parameter attributes and
 * subject in the public key template, and the subject in the private key template. After
 * generation, constructKeyPair derives a key identifier from the public key and writes it as
 * CKA_ID on both token objects. It then copies the identifier, subject and label onto the Java key
 * objects. Template building and public key creation call getParams, which throws while
 * parameterBign is null, so initialize must run before generation.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.pkcs11.provider.PeltelinProvider;
import by.peltelin.crypto.pkcs11.provider.KeyPairGeneratorAbstr;
import by.peltelin.crypto.pkcs11.provider.KeyPairHandle;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.PublicKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.TemplateFactory;
import by.peltelin.crypto.provider.KeyPairGenParameterImpl;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import sun.security.util.ObjectIdentifier;
import sun.security.x509.X500Name;

/**
 * BIGN key pair generator.
 */
public class KeyPairGeneratorBign extends KeyPairGeneratorAbstr implements BignExtensions {

    private static final String ALGORITHM_NAME = "Bign";
    private static final int KEY_TYPE = -1911554045;
    private static final int MECHANISM = -1911554029;

    /**
     * Default BIGN parameter set, used by getDefaultParamSetOid and by initialize(int,
     * SecureRandom).
     */
    private static final ObjectIdentifier PARAM_BIGN_CURVES_256;
    static {
        PARAM_BIGN_CURVES_256 = AvPKIExtensions.BelOidBignParams1;
    }

    private KeyPairGenParameterBignSpec parameterBign;

    public KeyPairGeneratorBign() {
        super(ALGORITHM_NAME);
    }

    protected ObjectIdentifier getDefaultParamSetOid() throws InvalidAlgorithmParameterException {
        return PARAM_BIGN_CURVES_256;
    }

    /**
     * The key size and random source do not affect the result: this always initializes with the
     * default named parameter set and the subject CN=temp. Any failure is rethrown as
     * InvalidParameterException carrying only the message.
     */
    public void initialize(int keysize, SecureRandom random) {
        try {
            initialize(new KeyPairGenParameterBignNamedImpl(PARAM_BIGN_CURVES_256, new X500Name("CN=temp")));
        } catch (Exception e) {
            throw new InvalidParameterException(e.getMessage());
        }
    }

    public void initialize(AlgorithmParameterSpec parameter) throws InvalidAlgorithmParameterException {

        if (parameter instanceof KeyPairGenParameterBignSpec) {

            // A BIGN-specific spec is passed to initProvider and kept as is; its extractable flag
            // goes to the state read by isExtractable in buildPrivateKeyTemplate.
            initProvider(parameter);
            parameterBign = (KeyPairGenParameterBignSpec) parameter;
            setExtractable(parameterBign.isExtractable());
        } else if (parameter instanceof KeyPairGenParameterImpl) {

            // first let super handle parameter given as KeyPairGenParameterImpl
            super.initialize(parameter);
            // and then convert from parent analog
            parameterBign = new KeyPairGenParameterBignNamedImpl(getParameter().getParamSetOid(), getParameter()
                    .getKeySubjectName());
            // The generic spec is rebuilt as a named BIGN spec, and entropy, extractable and
            // soft-token flags are copied so the BIGN spec matches what the base class took from
            // the same input.
            parameterBign.setEntropy(getParameter().getEntropy());
            parameterBign.setExtractable(getParameter().isExtractable());
            parameterBign.setSoftToken(getParameter().isSoftToken());
        } else {
            // Other spec types go only to the base class and leave parameterBign unchanged, so
            // getParams still throws if it was never set.
            super.initialize(parameter);
        }
    }

    protected KeyPair constructKeyPair(KeyPairHandle kpHandle) throws PKCS11Exception {

        PublicKeyAbstr publicKey = createPublicKey(kpHandle, null, null);

        // The identifier is computed from the public key object just built, before either token
        // object has a CKA_ID.
        byte[] keyIdentifier = generateKeyIdentifier(publicKey);

        // CKA_ID is written on the token first and then mirrored on the Java object, so both carry
        // the same identifier.
        Pkcs11Tool.setAttributeValue(getCryptoki(), getSession(), kpHandle.getPublicKey(), CKA_ID, keyIdentifier);

        // refresh
        publicKey.setId(keyIdentifier);
        publicKey.setSubject(parameterBign.getKeySubjectName());
        publicKey.setLabel(parameterBign.getLabel());

        // The private key object gets the identifier at creation, and the same value is then
        // written on the token object.
        PrivateKeyAbstr privateKey = createPrivateKey(kpHandle, null, keyIdentifier);

        Pkcs11Tool.setAttributeValue(getCryptoki(), getSession(), kpHandle.getPrivateKey(), CKA_ID, keyIdentifier);

        // refresh
        privateKey.setId(keyIdentifier);
        privateKey.setSubject(parameterBign.getKeySubjectName());
        privateKey.setLabel(parameterBign.getLabel());

        return new KeyPair(publicKey, privateKey);
    }

    /**
     * Starts from the factory's GENERATE attributes for a private key of this type, then adds the
     * subject. Only when extractable is set does it add CKA_EXTRACTABLE true and CKA_SENSITIVE
     * false; otherwise those attributes are whatever the factory supplies.
     */
    protected TemplateBuilder buildPrivateKeyTemplate(int keyType, byte[] subject) {
        TemplateBuilder tb = new TemplateBuilder();
        ((PeltelinProvider) getProvider()).getTemplateFactory().getAttributes(TemplateFactory.Operation.GENERATE,
                CKO_PRIVATE_KEY, keyType, tb);
        tb.append(CKA_SUBJECT, subject);
        if (isExtractable() == true) {
            tb.append(CKA_EXTRACTABLE, true);
            tb.append(CKA_SENSITIVE, false);
        }
        return tb;
    }

    protected TemplateBuilder createPublicKeyAttr() {
        return buildPublicKeyTemplate(getKeyType(), getSubjectEnc());
    }

    protected TemplateBuilder buildPublicKeyTemplate(int keyType, byte[] subject) {
        TemplateBuilder tb = new TemplateBuilder();
        ((PeltelinProvider) getProvider()).getTemplateFactory().getAttributes(TemplateFactory.Operation.GENERATE,
                CKO_PUBLIC_KEY, keyType, tb);
        // Domain-parameter attributes come from getParams and go after the factory defaults and
        // before the subject.
        tb.append(getParams().getCkTemplate());
        tb.append(CKA_SUBJECT, subject);
        return tb;
    }

    /**
     * Picks the parameter object by the class of parameterBign: a named spec passes its OID, while
     * the implicit and specified-curve variants are built with no arguments. A null or
     * unrecognised spec throws ProviderException. A new object is built on each call.
     */
    private KeyParametersBign getParams() {
        if (parameterBign instanceof KeyPairGenParameterBignNamedImpl) {
            ObjectIdentifier paramSetOid = ((KeyPairGenParameterBignNamedImpl) parameterBign).getParamSetOid();
            return new KeyParametersBignNamed(paramSetOid);

        } else if (parameterBign instanceof KeyPairGenParameterBignImplicitImpl) {

            return new KeyParametersBignImplicit();

        } else if (parameterBign instanceof KeyPairGenParameterBignSpecifiedECV1Impl) {

            KeyPairGenParameterBignSpecifiedECV1Impl params = (KeyPairGenParameterBignSpecifiedECV1Impl) parameterBign;

            return new KeyParametersBignSpecifiedECV1();

        } else {
            throw new ProviderException("unknown key generation parameters");
        }
    }

    /**
     * Returns the DER-encoded subject of the BIGN spec, or null when that spec has no subject.
     * Only when parameterBign is unset does it use the base class. An encoding IOException becomes
     * a ProviderException with the original as cause.
     */
    protected byte[] getSubjectEnc() {
        if (parameterBign != null) {
            X500Name subject = parameterBign.getKeySubjectName();
            if (subject != null) {
                try {
                    return subject.getEncoded();
                } catch (IOException e) {
                    ProviderException e1 = new ProviderException(e.getMessage());
                    e1.initCause(e);
                    throw e1;
                }
            } else {
                return null;
            }
        } else {
            return super.getSubjectEnc();
        }
    }

    /**
     * The parameter-set OID is not used here; the private key object is built from the virtual
     * slot and identifier alone.
     */
    protected PrivateKeyAbstr createPrivateKey(ObjectIdentifier paramSetOid, byte[] keyIdentifier) {
        return new PrivateKeyBign(getVirtualSlotId(), keyIdentifier);
    }

    protected PublicKeyAbstr createPublicKey(byte[] keyValue, ObjectIdentifier paramSetOid, byte[] keyIdentifier) {
        // Uses getParams, so it needs parameterBign set, and marks the key to report a rounded bit
        // size.
        PublicKeyBign result = new PublicKeyBign(getVirtualSlotId(), keyIdentifier, getParams(), keyValue);
        result.setRoundedBitsize(true);
        return result;
    }

    /**
     * Key type and mechanism are fixed constants returned to the base class for the token's
     * generate call.
     */
    public int getKeyType() {
        return KEY_TYPE;
    }

    public int getMechanism() {
        return MECHANISM;
    }
}

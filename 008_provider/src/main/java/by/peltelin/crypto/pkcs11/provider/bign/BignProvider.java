/*
 * Maps Bign-family algorithm names and object identifiers to implementation class names, and
 * prepares the native layer those classes run on. load brings in two native libraries. Only for a
 * soft-token provider does it also build a caching virtual PKCS#11 token and hand it to
 * PeltelinProvider. getSoftVirtualToken does that token setup and is static, so it can run without
 * a provider instance. install registers each service under a name, adds aliases keyed by OIDs,
 * and often points a standard and an Av-prefixed name at the same class.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.pkcs11.provider.AvMemoryTokenKeyStoreConfig;
import by.peltelin.crypto.pkcs11.provider.PeltelinProvider;
import by.peltelin.crypto.pkcs11.provider.Pkcs11VirtualToken;
import by.peltelin.crypto.pkcs11.provider.UnresolvedExtensions;
import by.peltelin.crypto.util.NativeLibraryLoader;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.security.ProviderException;

/**
 * Registers the Bign-family JCA services. Concrete subclasses supply the name, version and
 * configuration passed on to PeltelinProvider.
 */
public abstract class BignProvider
        extends PeltelinProvider {

    /**
     * Provider is Serializable through java.util.Properties, so the UID is fixed explicitly.
     */
    private static final long serialVersionUID = 9114403150652504687L;

    /**
     * Full form: the config file, the already-initialized flag and the soft-token flag are
     * forwarded unchanged to PeltelinProvider, which raises ProviderException on failure.
     */
    public BignProvider(String name, double version, String info, String configFile, boolean alreadyInitialized, boolean usingSoftToken)
            throws ProviderException {
        super(name, version, info, configFile, alreadyInitialized, usingSoftToken);
    }

    /**
     * Short form that leaves configuration to PeltelinProvider's three-argument constructor.
     */
    public BignProvider(String name, double version, String info)
            throws ProviderException {

        super(name, version, info);
    }

    /**
     * When isUsingSoftToken() is false, only the two base libraries are loaded and no virtual
     * token is set. IOException and PKCS11Exception from the loader or token setup propagate to
     * the caller.
     */
    @Override
    protected void load(NativeLibraryLoader libraryLoader) throws IOException, PKCS11Exception {

        libraryLoader.loadLibrary("avc");
        libraryLoader.loadLibrary("avcext");

        // The soft token is created after the base libraries are loaded, and setSoftVirtualToken
        // stores it on this provider.
        if (isUsingSoftToken()) {
            Pkcs11VirtualToken virtualToken = getSoftVirtualToken(libraryLoader);
            setSoftVirtualToken(virtualToken);
        }
    }

    /**
     * The return value of loadLibrary is the string passed on as the PKCS#11 module for the
     * caching token. The token is initialised with the default memory-token key store
     * configuration in its init-parameter form.
     */
    public static Pkcs11VirtualToken getSoftVirtualToken(NativeLibraryLoader libraryLoader) throws IOException, PKCS11Exception {
        String pkcs11Lib = libraryLoader.loadLibrary("avcryptokibignmt");
        AvMemoryTokenKeyStoreConfig config = AvMemoryTokenKeyStoreConfig.getDefault();

        Pkcs11VirtualToken virtualToken = createCachingToken(pkcs11Lib, 1L, config.toInitParameter());

        // A BignPublicKeyFactory bound to the token's own virtual slot is installed only when the
        // token has none, so a factory the token already carries is kept.
        if (virtualToken.getPublicKeyFactory() == null)
            virtualToken.setPublicKeyFactory(new BignPublicKeyFactory(virtualToken.getVirtualSlotId()));

        virtualToken.setDefaultPassword("12345678");

        return virtualToken;
    }

    @Override
    protected void install() {
        // Each put uses the standard Provider key form "Type.Name" with the fully qualified class
        // name as its value. Aliases added later resolve to these names.
        put("KeyGenerator.AvTLSMasterSecret", "by.peltelin.crypto.pkcs11.provider.bign.KeyGeneratorAvTLSMasterSecret");
        put("KeyGenerator.AvTLSKeyMaterial", "by.peltelin.crypto.pkcs11.provider.bign.KeyGeneratorAvTLSKeyMaterial");
        // BhfWithBds gets one OID alias for the combined signature OID and one composed from the
        // Bhf hash OID and the Bds OID. BhfWithCompoundBds below reuses the same class under a
        // second name, with its own composed alias.
        put("Signature.BhfWithBds", "by.peltelin.crypto.pkcs11.provider.bign.SignatureBhfWithBds"); // Алгоритм bhf
        putAlgAlias("Signature", AvPKIExtensions.BelOidBdsBhf, "BhfWithBds");
        putAlgAliasWith("Signature", "Bhf", AvPKIExtensions.BelOidBhfHashA, AvPKIExtensions.BelOidBds, "BhfWithBds");
        put("Signature.BhfWithCompoundBds", "by.peltelin.crypto.pkcs11.provider.bign.SignatureBhfWithBds"); // Алгоритм bhf
        putAlgAliasWith("Signature", "Bhf", AvPKIExtensions.BelOidBhfHashA, AvPKIExtensions.BelOidBdsBdh, "BhfWithCompoundBds");
        // AvBhfWithAvBds collects the most aliases of any signature here: the combined Av OID, two
        // OIDs from UnresolvedExtensions, and two hash-plus-signature compositions, for the Nmc
        // and plain Av Bds OIDs.
        put("Signature.AvBhfWithAvBds", "by.peltelin.crypto.pkcs11.provider.bign.SignatureAvBhfWithAvBds"); // Алгоритм bhf
        putAlgAlias("Signature", AvPKIExtensions.AvCspBdsBhf, "AvBhfWithAvBds");
        putAlgAlias("Signature", UnresolvedExtensions.EnigmaBhfWithBdsSignOid, "AvBhfWithAvBds");
        putAlgAlias("Signature", UnresolvedExtensions.UnresolvedBhfWithBdsSignOid, "AvBhfWithAvBds");
        putAlgAliasWith("Signature", "AvBhf", AvPKIExtensions.AvCspBhf, AvPKIExtensions.AvCspBdsNmc, "AvBhfWithAvBds");
        putAlgAliasWith("Signature", "AvBhf", AvPKIExtensions.AvCspBhf, AvPKIExtensions.AvCspBds, "AvBhfWithAvBds");

        // Reuses SignatureAvBhfWithAvBds under a compound name whose only alias pairs the Av Bhf
        // hash with the Bds-Bdh OID.
        put("Signature.AvBhfWithAvCompoundBds", "by.peltelin.crypto.pkcs11.provider.bign.SignatureAvBhfWithAvBds"); // Алгоритм bhf
        putAlgAliasWith("Signature", "AvBhf", AvPKIExtensions.AvCspBhf, AvPKIExtensions.AvCspBdsBdh, "AvBhfWithAvCompoundBds");

        // Same pattern for the hash-variant class: one combined OID alias plus one Av Bhf
        // composition, and a compound name below that shares the class.
        put("Signature.AvBhfWithAvBdsHash", "by.peltelin.crypto.pkcs11.provider.bign.SignatureAvBhfWithAvBdsHash"); // Алгоритм bhf
        putAlgAlias("Signature", AvPKIExtensions.AvCspBdsProBhf, "AvBhfWithAvBdsHash");
        putAlgAliasWith("Signature", "AvBhf", AvPKIExtensions.AvCspBhf, AvPKIExtensions.AvCspBdsPro, "AvBhfWithAvBdsHash");

        put("Signature.AvBhfWithAvCompoundBdsHash", "by.peltelin.crypto.pkcs11.provider.bign.SignatureAvBhfWithAvBdsHash"); // Алгоритм bhf
        putAlgAliasWith("Signature", "AvBhf", AvPKIExtensions.AvCspBhf, AvPKIExtensions.AvCspBdsProBdh, "AvBhfWithAvCompoundBdsHash");

        // Unlike the Bhf compound entries, BelTWithCompoundBdsHash is written as a raw
        // "Alg.Alias.Signature" key. It is therefore an alias of BelTWithBdsHash rather than a
        // second name mapped to the class, and the composed alias below targets that alias name.
        put("Signature.BelTWithBdsHash", "by.peltelin.crypto.pkcs11.provider.bign.SignatureBelTWithBdsHash"); // Алгоритм BelT
        putAlgAlias("Signature", AvPKIExtensions.BelOidBdsPreBelt, "BelTWithBdsHash");
        putAlgAliasWith("Signature", "BelT", AvPKIExtensions.BelOidBeltHash256, AvPKIExtensions.BelOidBdsPre, "BelTWithBdsHash");
        put("Alg.Alias.Signature.BelTWithCompoundBdsHash", "BelTWithBdsHash");
        putAlgAliasWith("Signature", "BelT", AvPKIExtensions.BelOidBeltHash256, AvPKIExtensions.BelOidBdsPreBdh, "BelTWithCompoundBdsHash");

        // The Av BelT variant repeats the raw-alias pattern: AvBelTWithAvCompoundBdsHash is only
        // an alias of AvBelTWithAvBdsHash.
        put("Signature.AvBelTWithAvBdsHash", "by.peltelin.crypto.pkcs11.provider.bign.SignatureAvBelTWithAvBdsHash"); // Алгоритм BelT
        putAlgAlias("Signature", AvPKIExtensions.AvCspBdsProBelT, "AvBelTWithAvBdsHash");
        putAlgAliasWith("Signature", "AvBelT", AvPKIExtensions.AvCspBelT, AvPKIExtensions.AvCspBdsPro, "AvBelTWithAvBdsHash");
        put("Alg.Alias.Signature.AvBelTWithAvCompoundBdsHash", "AvBelTWithAvBdsHash");
        putAlgAliasWith("Signature", "AvBelT", AvPKIExtensions.AvCspBelT, AvPKIExtensions.AvCspBdsProBdh, "AvBelTWithAvCompoundBdsHash");

        // The class name ends in Hash while the service name does not. Lookups by either the Av or
        // the standard BelT hash OID combined with the Bign OID, or by the combined
        // Bign-with-HBelt OID, all reach this service.
        put("Signature.BelTWithBign", "by.peltelin.crypto.pkcs11.provider.bign.SignatureBelTWithBignHash"); // Алгоритм BelT
        putAlgAliasWith("Signature", "AvBelT", AvPKIExtensions.AvCspBelT, AvPKIExtensions.BelOidBign, "BelTWithBign");
        putAlgAliasWith("Signature", "BelT", AvPKIExtensions.BelOidBeltHash256, AvPKIExtensions.BelOidBign, "BelTWithBign");
        putAlgAlias("Signature", AvPKIExtensions.BelOidBignSignHBelt, "BelTWithBign");

        // Registered by name only; no OID alias points here.
        put("Signature.AvBhfWithBign", "by.peltelin.crypto.pkcs11.provider.bign.SignatureAvBhfWithBign"); // Алгоритм bhf

        // Each digest has exactly one OID alias, and the standard and Av variants of Bhf and BelT
        // are separate classes with separate OIDs.
        put("MessageDigest.Bhf", "by.peltelin.crypto.pkcs11.provider.bign.MessageDigestBhf"); // Алгоритм bhf
        putAlgAlias("MessageDigest", AvPKIExtensions.BelOidBhfHashA, "Bhf");
        put("MessageDigest.AvBhf", "by.peltelin.crypto.pkcs11.provider.bign.MessageDigestAvBhf"); // Алгоритм AvCspBhf
        putAlgAlias("MessageDigest", AvPKIExtensions.AvCspBhf, "AvBhf");
        put("MessageDigest.BelT", "by.peltelin.crypto.pkcs11.provider.bign.MessageDigestBelT"); // Алгоритм BelT
        putAlgAlias("MessageDigest", AvPKIExtensions.BelOidBeltHash256, "BelT");
        put("MessageDigest.AvBelT", "by.peltelin.crypto.pkcs11.provider.bign.MessageDigestAvBelT"); // Алгоритм BelT
        putAlgAlias("MessageDigest", AvPKIExtensions.AvCspBelT, "AvBelT");
        // These two map the TC26 hash names; BignExtensions holds the matching mechanism constants
        // offset from the TC26 vendor base.
        put("MessageDigest.GOSTR3411_12_256", "by.peltelin.crypto.pkcs11.provider.bign.MessageDigestGOSTR3411_12_256"); // Алгоритм 12h256
        putAlgAlias("MessageDigest", AvPKIExtensions.GOSTR341112256, "GOSTR3411_12_256");
        put("MessageDigest.GOSTR3411_12_512", "by.peltelin.crypto.pkcs11.provider.bign.MessageDigestGOSTR3411_12_512"); // Алгоритм 12h512
        putAlgAlias("MessageDigest", AvPKIExtensions.GOSTR341112512, "GOSTR3411_12_512");

        // Standard and Av generators are distinct classes, each aliased by one OID. BdhEphemer
        // below is the only generator registered with no alias.
        put("KeyPairGenerator.Bds", "by.peltelin.crypto.pkcs11.provider.bign.KeyPairGeneratorBds"); // Алгоритм Bds
        putAlgAlias("KeyPairGenerator", AvPKIExtensions.BelOidBds, "Bds");
        put("KeyPairGenerator.AvBds", "by.peltelin.crypto.pkcs11.provider.bign.KeyPairGeneratorAvBds"); // Алгоритм AvBds
        putAlgAlias("KeyPairGenerator", AvPKIExtensions.AvCspBdsNmc, "AvBds");
        put("KeyPairGenerator.AvBdh", "by.peltelin.crypto.pkcs11.provider.bign.KeyPairGeneratorAvBdh"); // Алгоритм AvBdh
        putAlgAlias("KeyPairGenerator", AvPKIExtensions.AvCspBdh, "AvBdh");
        put("KeyPairGenerator.BdhEphemer", "by.peltelin.crypto.pkcs11.provider.bign.KeyPairGeneratorBdhEphemer"); // Алгоритм BdhEphemer
        put("KeyPairGenerator.BdsHash", "by.peltelin.crypto.pkcs11.provider.bign.KeyPairGeneratorBdsHash"); // Алгоритм BdsHash
        putAlgAlias("KeyPairGenerator", AvPKIExtensions.BelOidBdsPre, "BdsHash");
        put("KeyPairGenerator.AvBdsHash", "by.peltelin.crypto.pkcs11.provider.bign.KeyPairGeneratorAvBdsHash"); // Алгоритм AvBdsHash
        putAlgAlias("KeyPairGenerator", AvPKIExtensions.AvCspBdsPro, "AvBdsHash");
        put("KeyPairGenerator.CompoundBds", "by.peltelin.crypto.pkcs11.provider.bign.KeyPairGeneratorCompoundBds"); // Алгоритм CompoundBds
        putAlgAlias("KeyPairGenerator", AvPKIExtensions.BelOidBdsBdh, "CompoundBds");
        put("KeyPairGenerator.AvCompoundBds", "by.peltelin.crypto.pkcs11.provider.bign.KeyPairGeneratorAvCompoundBds"); // Алгоритм AvCompoundBds
        putAlgAlias("KeyPairGenerator", AvPKIExtensions.AvCspBdsBdh, "AvCompoundBds");
        put("KeyPairGenerator.CompoundBdsHash", "by.peltelin.crypto.pkcs11.provider.bign.KeyPairGeneratorCompoundBdsHash"); // Алгоритм CompoundBdsHash
        putAlgAlias("KeyPairGenerator", AvPKIExtensions.BelOidBdsPreBdh, "CompoundBdsHash");
        put("KeyPairGenerator.AvCompoundBdsHash", "by.peltelin.crypto.pkcs11.provider.bign.KeyPairGeneratorAvCompoundBdsHash"); // Алгоритм AvCompoundBdsHash
        putAlgAlias("KeyPairGenerator", AvPKIExtensions.AvCspBdsProBdh, "AvCompoundBdsHash");
        put("KeyPairGenerator.Bign", "by.peltelin.crypto.pkcs11.provider.bign.KeyPairGeneratorBign"); // Алгоритм Bign
        putAlgAlias("KeyPairGenerator", AvPKIExtensions.BelOidBign, "Bign");

        // One parameters class serves both the standard name, reached through the ECB, CTR and CFB
        // OIDs, and the Av name with its two CFB OIDs.
        put("AlgorithmParameters.GOST_28147_89CipherParams", "by.peltelin.crypto.pkcs11.provider.bign.AlgorithmParametersGOST_28147_89");
        putAlgAlias("AlgorithmParameters", AvPKIExtensions.BelOidG28147Ecb, "GOST_28147_89CipherParams");
        putAlgAlias("AlgorithmParameters", AvPKIExtensions.BelOidG28147Ctr, "GOST_28147_89CipherParams");
        putAlgAlias("AlgorithmParameters", AvPKIExtensions.BelOidG28147Cfb, "GOST_28147_89CipherParams");

        put("AlgorithmParameters.AvGOST_28147_89CipherParams", "by.peltelin.crypto.pkcs11.provider.bign.AlgorithmParametersGOST_28147_89");
        putAlgAlias("AlgorithmParameters", AvPKIExtensions.AvCsp_G28147_89_CFB, "AvGOST_28147_89CipherParams");
        putAlgAlias("AlgorithmParameters", AvPKIExtensions.AvCsp_G28147_89_CFB_PADDED, "AvGOST_28147_89CipherParams");

        // A single BelT parameters class is aliased by four mode OIDs: ECB, CBC, CFB and CTR.
        put("AlgorithmParameters.BelTCipherParams", "by.peltelin.crypto.pkcs11.provider.bign.AlgorithmParametersBelT");
        putAlgAlias("AlgorithmParameters", AvPKIExtensions.BelOidBeltEcb256, "BelTCipherParams");
        putAlgAlias("AlgorithmParameters", AvPKIExtensions.BelOidBeltCbc256, "BelTCipherParams");
        putAlgAlias("AlgorithmParameters", AvPKIExtensions.BelOidBeltCfb256, "BelTCipherParams");
        putAlgAlias("AlgorithmParameters", AvPKIExtensions.BelOidBeltCtr256, "BelTCipherParams");


        // BDHWrap and AvBDHWrap share one class and differ only in the OID that aliases them.
        put("AlgorithmParameters.BDHWrap", "by.peltelin.crypto.pkcs11.provider.bign.AlgorithmParametersBDHWrap");
        putAlgAlias("AlgorithmParameters", AvPKIExtensions.BelOidBdhKeyTrans, "BDHWrap");
        put("AlgorithmParameters.AvBDHWrap", "by.peltelin.crypto.pkcs11.provider.bign.AlgorithmParametersBDHWrap");
        putAlgAlias("AlgorithmParameters", AvPKIExtensions.AvCspOidBdhOneWayG28147ECB, "AvBDHWrap");

        put("AlgorithmParameters.BignWrap", "by.peltelin.crypto.pkcs11.provider.bign.AlgorithmParametersBignWrap");
        putAlgAlias("AlgorithmParameters", AvPKIExtensions.BelOidBignKeytrans, "BignWrap");

        // Cipher services are keyed by algorithm and mode, so a lookup must name the mode; no OID
        // aliases are added for them.
        put("Cipher.GOST_28147_89/ECB", "by.peltelin.crypto.pkcs11.provider.bign.CipherGOST_28147_89_ECB");
        put("Cipher.GOST_28147_89/CTR", "by.peltelin.crypto.pkcs11.provider.bign.CipherGOST_28147_89_CTR");
        put("Cipher.GOST_28147_89/CFB", "by.peltelin.crypto.pkcs11.provider.bign.CipherGOST_28147_89_CFB");

        put("Cipher.BelT/ECB", "by.peltelin.crypto.pkcs11.provider.bign.CipherBelTECB");
        put("Cipher.BelT/CTR", "by.peltelin.crypto.pkcs11.provider.bign.CipherBelTCTR");
        put("Cipher.BelT/CFB", "by.peltelin.crypto.pkcs11.provider.bign.CipherBelTCFB");
        put("Cipher.BelT/CBC", "by.peltelin.crypto.pkcs11.provider.bign.CipherBelTCBC");

        // The same OID, BelOidG28147Mac, is aliased under both Mac and Signature; alias keys
        // include the service type, so the two do not collide.
        put("Mac.GOST_28147_89", "by.peltelin.crypto.pkcs11.provider.bign.MacGOST_28147_89");
        putAlgAlias("Mac", AvPKIExtensions.BelOidG28147Mac, "GOST_28147_89");

        put("Mac.BelT", "by.peltelin.crypto.pkcs11.provider.bign.MacBelT");
        // Both BelT MAC services are reachable by name only.
        put("Mac.HmacBelT", "by.peltelin.crypto.pkcs11.provider.bign.HMacBelT");

        put("Signature.GOST_28147_89", "by.peltelin.crypto.pkcs11.provider.bign.SignatureGOST_28147_89");
        putAlgAlias("Signature", AvPKIExtensions.BelOidG28147Mac, "GOST_28147_89");

        // These two dual ciphers use "XXX" as their mode segment, so that literal must appear in
        // the transformation string to find them.
        put("Cipher.SignatureDual/XXX", "by.peltelin.crypto.pkcs11.provider.bign.CipherSignatureDual");
        put("Cipher.DigestDual/XXX", "by.peltelin.crypto.pkcs11.provider.bign.CipherDigestDual");
        // Signature.BelT is registered last and has no alias.
        put("Signature.BelT", "by.peltelin.crypto.pkcs11.provider.bign.SignatureBelT");
    }
}

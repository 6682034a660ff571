/*
 * Extends BignProvider with more registrations: this package's key stores and cert stores, plus a
 * set of nested algorithm classes. Each nested class only subclasses an implementation from
 * another package and overrides getProvider() to return the static instance field, which every
 * constructor call overwrites. Those classes therefore report the most recently built provider,
 * and null until one has been built.
 */
package by.peltelin.crypto.pkcs11.provider.universal;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.pkcs11.provider.PeltelinProvider;
import by.peltelin.crypto.pkcs11.provider.bign.BignProvider;

import java.security.ProviderException;

public class AvUniversalProvider extends BignProvider {

    private static final long serialVersionUID = 5038026691447750610L;

    public static final String NAME = "AvUniversal";

    static final String INFO = "PELTELIN Security Provider";

    private static final float UNI_VERSION = 1.2f;

    /**
     * Shared by all the nested classes below. With several providers built, all of them see the
     * last one.
     */
    private static AvUniversalProvider instance;

    public AvUniversalProvider() throws ProviderException {
        super(NAME, UNI_VERSION, INFO, null, true, true);
        // The instance is stored before setTemplateFactory runs, so it is already visible while
        // the constructor is still running.
        instance = this;
        setTemplateFactory(new AvMemoryTokenTemplateFactory());
    }

    /**
     * Runs BignProvider's install first, so any key put here that also exists there replaces the
     * inherited entry.
     */
    @Override
    protected void install() {
        super.install();
        put("KeyStore.AvPersonal", "by.peltelin.crypto.pkcs11.provider.universal.AvPersonalKeyStore");
        put("KeyStore.AvPersonalKeyList", "by.peltelin.crypto.pkcs11.provider.universal.AvPersonalKeyListKeyStore");
        put("KeyStore.AvRoot", "by.peltelin.crypto.pkcs11.provider.universal.AvRootKeyStore");
        put("CertStore.AvCA", "by.peltelin.crypto.pkcs11.provider.universal.AvCACertStore");
        put("CertStore.AvOther", "by.peltelin.crypto.pkcs11.provider.universal.AvOtherCertStore");
        put("SecureRandom.BelPrd",
                "by.peltelin.crypto.pkcs11.provider.universal.AvUniversalProvider$SecureRandomBelPrd");
        put("KeyGenerator.GOST_28147_89",
                "by.peltelin.crypto.pkcs11.provider.universal.AvUniversalProvider$KeyGeneratorGOST_28147_89");
        put("KeyGenerator.BelT", "by.peltelin.crypto.pkcs11.provider.universal.AvUniversalProvider$KeyGeneratorBelT");
        put("KeyFactory.Bdh", "by.peltelin.crypto.pkcs11.provider.universal.AvUniversalProvider$KeyFactoryBDH");
        put("Alg.Alias.KeyFactory.BdhEphemer", "BDH");
        put("SecretKeyFactory.GOST_28147_89",
                "by.peltelin.crypto.pkcs11.provider.universal.AvUniversalProvider$SecretKeyFactoryGOST_28147_89");
        put("SecretKeyFactory.BelT",
                "by.peltelin.crypto.pkcs11.provider.universal.AvUniversalProvider$SecretKeyFactoryBelT");
        put("SecretKeyFactory.Generic",
                "by.peltelin.crypto.pkcs11.provider.universal.AvUniversalProvider$SecretKeyFactoryGeneric");
        put("KeyAgreement.Bdh/NoAuth",
                "by.peltelin.crypto.pkcs11.provider.universal.AvUniversalProvider$KeyAgreementBDHNoAuth");
        put("KeyAgreement.BDH/ONEWAY", "by.peltelin.crypto.pkcs11.provider.universal.AvUniversalProvider$KeyAgreementBDHOneWay");
        put("Cipher.AvBDHWrap", "by.peltelin.crypto.pkcs11.provider.universal.AvUniversalProvider$CipherAvBDHWrap");
        putAlgAlias("Cipher", AvPKIExtensions.AvCspOidBdhOneWayG28147ECB, "AvBDHWrap");
        put("Cipher.BDHWrap", "by.peltelin.crypto.pkcs11.provider.universal.AvUniversalProvider$CipherBDHWrap");
        putAlgAlias("Cipher", AvPKIExtensions.BelOidBdhKeyTrans, "BDHWrap");
        put("Cipher.BignWrap", "by.peltelin.crypto.pkcs11.provider.universal.AvUniversalProvider$CipherBignWrap");
        putAlgAlias("Cipher", AvPKIExtensions.BelOidBignKeytrans, "BignWrap");
        // Registered straight to a class in the bign package with no nested subclass, so this
        // service does not get the getProvider() override the others have.
        put("Cipher.TLSBelTMac/CTR", "by.peltelin.crypto.pkcs11.provider.bign.CipherTLSBelTMacCTR");
    }

    /**
     * AvTokenKeyStoreImpl.getKey asks for this generator by name; the override ties it to the
     * shared instance.
     */
    public static class SecureRandomBelPrd extends by.peltelin.crypto.pkcs11.provider.SecureRandomBelPrd {
        
        private static final long serialVersionUID = -3234383729178144004L;

        @Override
        public PeltelinProvider getProvider() {
            return instance;
        }
    }

    public static class KeyGeneratorGOST_28147_89 extends by.peltelin.crypto.pkcs11.provider.bign.KeyGeneratorGOST_28147_89 {

        @Override
        public PeltelinProvider getProvider() {
            return instance;
        }
    }

    public static class KeyGeneratorBelT extends by.peltelin.crypto.pkcs11.provider.bign.KeyGeneratorBelT {

        @Override
        public PeltelinProvider getProvider() {
            return instance;
        }
    }

    public static class KeyFactoryBDH extends by.peltelin.crypto.pkcs11.provider.bign.KeyFactoryBDH {

        @Override
        public PeltelinProvider getProvider() {
            return instance;
        }
    }

    public static class SecretKeyFactoryGeneric extends by.peltelin.crypto.pkcs11.provider.bign.SecretKeyFactoryGeneric {

        @Override
        public PeltelinProvider getProvider() {
            return instance;
        }
    }

    public static class SecretKeyFactoryGOST_28147_89 extends by.peltelin.crypto.pkcs11.provider.bign.SecretKeyFactoryGOST_28147_89 {

        @Override
        public PeltelinProvider getProvider() {
            return instance;
        }
    }

    public static class SecretKeyFactoryBelT extends by.peltelin.crypto.pkcs11.provider.bign.SecretKeyFactoryBelT {

        @Override
        public PeltelinProvider getProvider() {
            return instance;
        }
    }

    public static class KeyAgreementBDHNoAuth extends by.peltelin.crypto.pkcs11.provider.bign.KeyAgreementBDHNoAuth {

        @Override
        public PeltelinProvider getProvider() {
            return instance;
        }
    }

    public static class KeyAgreementBDHOneWay extends by.peltelin.crypto.pkcs11.provider.bign.KeyAgreementBDHOneWay {

        @Override
        public PeltelinProvider getProvider() {
            return instance;
        }
    }

    /**
     * These three wrap ciphers also return the shared instance, so they depend on a provider
     * having been built.
     */
    public static class CipherAvBDHWrap extends by.peltelin.crypto.pkcs11.provider.bign.CipherAvBDHWrap {

        public PeltelinProvider getProvider() {
            return instance;
        }
    }

    public static class CipherBDHWrap extends by.peltelin.crypto.pkcs11.provider.bign.CipherBDHWrap {

        public PeltelinProvider getProvider() {
            return instance;
        }
    }

    public static class CipherBignWrap extends by.peltelin.crypto.pkcs11.provider.bign.CipherBignWrap {

        public PeltelinProvider getProvider() {
            return instance;
        }
    }
}

/*
 * Registers a Bign-based JCA provider for an AvHSM PKCS#11 slot named by a properties config file.
 * On load it reads that file and loads the native libraries. It then creates a virtual token from
 * the slot id and the config bytes, and hands the token to the session checker. install maps
 * algorithm names to nested SPI classes. The first constructed instance is kept in a static field
 * that the enumerator uses to list slots. Every nested SPI that overrides getProvider returns that
 * same instance, so those services run on its token until it is closed.
 */
package by.peltelin.crypto.pkcs11.provider.avhsm;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.pkcs11.provider.PeltelinProvider;
import by.peltelin.crypto.pkcs11.provider.Enumerator;
import by.peltelin.crypto.pkcs11.provider.EnumeratorSpi;
import by.peltelin.crypto.pkcs11.provider.Pkcs11VirtualToken;
import by.peltelin.crypto.pkcs11.provider.bign.BignProvider;
import by.peltelin.crypto.util.NativeLibraryLoader;

import iaik.pkcs.pkcs11.wrapper.CK_TOKEN_INFO;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.cert.CertificateException;
import java.util.HashSet;
import java.util.Set;

/**
 * PeltelinProvider to work with AvHSM.
 *
 */
public class AvHSMProvider extends BignProvider {

    private static final long serialVersionUID = 2450277400647621152L;

    /**
     * Prefix of the provider name; the constructor appends the config path, so "/etc/hsm.cfg"
     * gives the name "AvHSM-/etc/hsm.cfg".
     */
    public static final String NAME = "AvHSM-";

    static final String INFO = "PELTELIN Security Provider with AvHSM support";

    /**
     * Instances created later never replace it. After that instance closes, it stays null even if
     * other instances are still open, and anything reading it then sees null.
     */
    private static AvHSMProvider firstInstance;

    /**
     * Filled by readConfig during load; load reads its slot id and init parameter right after.
     */
    private AvHSMKeyStoreConfig config;

    /**
     * Constructor.
     *
     * @param configFile
     */
    public AvHSMProvider(String configFile) throws ProviderException {
        // The name is unique per config file, so providers for different slots can be installed
        // side by side.
        super(NAME + configFile, 1.2, INFO, configFile, false, false);
        // Locking on the class keeps two concurrent constructors from both claiming the
        // first-instance slot.
        synchronized (AvHSMProvider.class) {
            if (firstInstance == null) {
                firstInstance = this;
            }
        }
        setTemplateFactory(new AvHSMTemplateFactory());
    }

    /**
     * @return First created AvHSMProvider.
     */
    public static AvHSMProvider getFirstInstance() {
        return firstInstance;
    }

    /**
     * @return virtual slot id of {@link #getFirstInstance()}
     */
    static long getVirtualSlotId() {
        // Requires that a first instance exists and is not closed; otherwise the dereference
        // fails.
        return firstInstance.getVirtualToken().getVirtualSlotId();
    }

    /**
     * Read config for this provider and store it to {@link #config}.
     *
     * @param configFile to read from.
     */
    private void readConfig(String configFile) {
        // Any failure, including a missing or malformed SlotId, surfaces as a ProviderException
        // with the original as its cause. The stream is closed in finally, and a failing close is
        // ignored.
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(configFile);
            config = new AvHSMKeyStoreConfig();
            config.load(fis);
        } catch (Exception e) {
            ProviderException pe = new ProviderException();
            pe.initCause(e);
            throw pe;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // nothing
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void load(NativeLibraryLoader libraryLoader) throws IOException, PKCS11Exception {
        // The base load runs before anything else. The config must be read before the libraries
        // and the token, since createToken takes its slot id and init parameter; the parameter is
        // the config bytes plus a trailing zero byte.
        super.load(libraryLoader);
        readConfig(getConfigFile());
        // load native libraries
        by.peltelin.crypto.pkcs11.provider.lib.avhsm.NativeLibraryLoader nll = by.peltelin.crypto.pkcs11.provider.lib.avhsm.NativeLibraryLoader
                .getInstance(libraryLoader.getGeneratedName());
        nll.loadLibrary("AvPolarSSL-avc");
        // The returned path of the PKCS#11 module is what createToken binds the token to; the
        // AvPolarSSL-avc library is loaded just before it.
        String pkcs11Lib = nll.loadLibrary("avcryptokihsm");
        Pkcs11VirtualToken token = createToken(pkcs11Lib, config.getSlotId(), config.toInitParameter());

        // set token for this provider
        setVirtualToken(token);

        // add to checker to run it with given interval
        AvHSMSessionChecker.getInstance().add(token);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void install() {
        // Base registrations come first, and the entries below add AvHSM-specific engines. Class
        // names are strings, so a typo only shows up when a service is requested.
        super.install();

        // put our KeyStore engine
        put("KeyStore.AvHSM", "by.peltelin.crypto.pkcs11.provider.avhsm.AvHSMKeyStore");
        // put our Enumerator engine
        put("Enumerator.AvHSM", "by.peltelin.crypto.pkcs11.provider.avhsm.AvHSMProvider$AvHSMEnumerator");
        put("SecureRandom.BelPrd", "by.peltelin.crypto.pkcs11.provider.avhsm.AvHSMProvider$SecureRandomBelPrd");
        put("KeyGenerator.GOST_28147_89",
                "by.peltelin.crypto.pkcs11.provider.avhsm.AvHSMProvider$KeyGeneratorGOST_28147_89");
        put("KeyGenerator.BelT", "by.peltelin.crypto.pkcs11.provider.avhsm.AvHSMProvider$KeyGeneratorBelT");
        put("KeyFactory.Bdh", "by.peltelin.crypto.pkcs11.provider.avhsm.AvHSMProvider$KeyFactoryBDH");
        put("Alg.Alias.KeyFactory.BdhEphemer", "BDH");
        put("SecretKeyFactory.GOST_28147_89",
                "by.peltelin.crypto.pkcs11.provider.avhsm.AvHSMProvider$SecretKeyFactoryGOST_28147_89");
        put("SecretKeyFactory.BelT", "by.peltelin.crypto.pkcs11.provider.avhsm.AvHSMProvider$SecretKeyFactoryBelT");
        put("SecretKeyFactory.Generic", "by.peltelin.crypto.pkcs11.provider.avhsm.AvHSMProvider$SecretKeyFactoryGeneric");

        put("KeyAgreement.Bdh/NoAuth", "by.peltelin.crypto.pkcs11.provider.avhsm.AvHSMProvider$KeyAgreementBDHNoAuth");

        put("Cipher.AvBDHWrap", "by.peltelin.crypto.pkcs11.provider.avhsm.AvHSMProvider$CipherAvBDHWrap");
        // Makes the AvBDHWrap cipher reachable by its OID from AvPKIExtensions as well as by name;
        // the two putAlgAlias calls below do the same for BDHWrap and BignWrap.
        putAlgAlias("Cipher", AvPKIExtensions.AvCspOidBdhOneWayG28147ECB, "AvBDHWrap");

        put("Cipher.BDHWrap", "by.peltelin.crypto.pkcs11.provider.avhsm.AvHSMProvider$CipherBDHWrap");
        putAlgAlias("Cipher", AvPKIExtensions.BelOidBdhKeyTrans, "BDHWrap");

        put("Cipher.BignWrap", "by.peltelin.crypto.pkcs11.provider.avhsm.AvHSMProvider$CipherBignWrap");
        putAlgAlias("Cipher", AvPKIExtensions.BelOidBignKeytrans, "BignWrap");

        // This entry names a class in the bign package rather than a nested class here, so no
        // getProvider override from this file applies to it.
        put("Cipher.TLSBelTMac/CTR", "by.peltelin.crypto.pkcs11.provider.bign.CipherTLSBelTMacCTR");
    }

    @Override
    public void close() {
        // The base close runs before the static reference is dropped.
        super.close();

        synchronized (AvHSMProvider.class) {
            // Cleared only when the remembered instance is closed.
            if (firstInstance == this) {
                firstInstance = null;
            }
        }
    }

    // static inner classes of peltelinAlgorithmSpi implementations
    public static class SecureRandomBelPrd
            extends by.peltelin.crypto.pkcs11.provider.SecureRandomBelPrd {
        private static final long serialVersionUID = -3234383729178144004L;

        /*
         * (non-Javadoc)
         * 
         * @see by.peltelin.crypto.pkcs11.provider.PeltelinAlgorithmSpi#getProvider()
         */
        public PeltelinProvider getProvider() {
            // Every nested SPI below follows this pattern: the engine works through the first
            // AvHSMProvider instance, whichever provider instance it was obtained from.
            return AvHSMProvider.firstInstance;
        }
    }

    /**
     * Same pattern as SecureRandomBelPrd: the GOST 28147-89 key generator is tied to the first
     * instance.
     */
    public static class KeyGeneratorGOST_28147_89
            extends by.peltelin.crypto.pkcs11.provider.bign.KeyGeneratorGOST_28147_89 {
        /*
         * (non-Javadoc)
         * 
         * @see by.peltelin.crypto.pkcs11.provider.PeltelinAlgorithmSpi#getProvider()
         */
        public PeltelinProvider getProvider() {
            return AvHSMProvider.firstInstance;
        }
    }

    public static class KeyGeneratorBelT extends by.peltelin.crypto.pkcs11.provider.bign.KeyGeneratorBelT {
        /*
         * (non-Javadoc)
         * 
         * @see by.peltelin.crypto.pkcs11.provider.PeltelinAlgorithmSpi#getProvider()
         */
        public PeltelinProvider getProvider() {
            return AvHSMProvider.firstInstance;
        }
    }

    /**
     * Also serves the BdhEphemer alias registered in install.
     */
    public static class KeyFactoryBDH extends by.peltelin.crypto.pkcs11.provider.bign.KeyFactoryBDH {
        /*
         * (non-Javadoc)
         * 
         * @see by.peltelin.crypto.pkcs11.provider.PeltelinAlgorithmSpi#getProvider()
         */
        public PeltelinProvider getProvider() {
            return AvHSMProvider.firstInstance;
        }
    }

    public static class SecretKeyFactoryGeneric
            extends by.peltelin.crypto.pkcs11.provider.bign.SecretKeyFactoryGeneric {
        /*
         * (non-Javadoc)
         * 
         * @see by.peltelin.crypto.pkcs11.provider.PeltelinAlgorithmSpi#getProvider()
         */
        public PeltelinProvider getProvider() {
            return AvHSMProvider.firstInstance;
        }
    }

    public static class SecretKeyFactoryGOST_28147_89
            extends by.peltelin.crypto.pkcs11.provider.bign.SecretKeyFactoryGOST_28147_89 {
        /*
         * (non-Javadoc)
         * 
         * @see by.peltelin.crypto.pkcs11.provider.PeltelinAlgorithmSpi#getProvider()
         */
        public PeltelinProvider getProvider() {
            return AvHSMProvider.firstInstance;
        }
    }

    public static class SecretKeyFactoryBelT
            extends by.peltelin.crypto.pkcs11.provider.bign.SecretKeyFactoryBelT {
        /*
         * (non-Javadoc)
         * 
         * @see by.peltelin.crypto.pkcs11.provider.PeltelinAlgorithmSpi#getProvider()
         */
        public PeltelinProvider getProvider() {
            return AvHSMProvider.firstInstance;
        }
    }

    public static class KeyAgreementBDHNoAuth extends by.peltelin.crypto.pkcs11.provider.bign.KeyAgreementBDHNoAuth {
        /*
         * (non-Javadoc)
         * 
         * @see by.peltelin.crypto.pkcs11.provider.PeltelinAlgorithmSpi#getProvider()
         */
        public PeltelinProvider getProvider() {
            return AvHSMProvider.firstInstance;
        }
    }

    /**
     * Private (inner) implementation of {@link Enumerator.Token}.
     *
     * @see AvHSMProvider.AvHSMEnumerator
     */
    private static class TokenImpl extends Enumerator.Token {

        /**
         * Trimmed serial number taken from the token info when the enumerator builds this object.
         */
        private String serialNumber;

        private long slotId;

        /**
         * Created lazily by getKeyStore and reused by initKeyStore, so both act on the same
         * KeyStore object.
         */
        private KeyStore keyStore;

        /**
         * Constructor.
         *
         */
        public TokenImpl(long slotId, String serialNumber) {
            this.slotId = slotId;
            this.serialNumber = serialNumber;
        }

        /**
         * {@inheritDoc}
         */
        public boolean isStorePasswordRequired() {
            return true;
        }

        /**
         * {@inheritDoc}
         */
        public boolean isKeyPasswordRequired() {
            return false;
        }

        /**
         * {@inheritDoc}
         */
        public String getSerialNumber() {
            return serialNumber;
        }

        /**
         * {@inheritDoc}
         */
        public KeyStore getKeyStore() throws KeyStoreException {
            if (keyStore == null) {
                // The JCA picks the first installed provider that offers the "AvHSM" key store
                // type.
                keyStore = KeyStore.getInstance("AvHSM");
            }
            return keyStore;
        }

        /**
         * {@inheritDoc}
         */
        public void initKeyStore(char[] password) throws NoSuchAlgorithmException, CertificateException,
                KeyStoreException, IOException {
            // read config from plain text
            String config = "SlotId=" + slotId + "\n";            
            // Builds the one-line config the key store expects; for slot 3 that text is
            // "SlotId=3\n". It is parsed by AvHSMKeyStore.load, so the slot is selected without
            // any config file.
            this.getKeyStore().load(new ByteArrayInputStream(config.getBytes()), password);
        }
    }

    /**
     * Enumerator implementation that lists all slots with a present token.
     */
    public static class AvHSMEnumerator extends EnumeratorSpi {

        /**
         * {@inheritDoc}
         */
        protected Set<Enumerator.Token> engineEnumerate() throws IOException {
            // Lists tokens through the first instance's PKCS#11 module, so that instance must be
            // loaded and not closed.
            Set<Enumerator.Token> result = new HashSet<Enumerator.Token>();
            try {
                PKCS11 pkcs11 = AvHSMProvider.firstInstance.getVirtualToken().getPkcs11();
                // get all slots with a token present
                long[] slots = pkcs11.C_GetSlotList(true);
                for (long slotId : slots) {
                    CK_TOKEN_INFO info = pkcs11.C_GetTokenInfo(slotId);
                    // PKCS#11 pads token info strings with blanks, hence the trim.
                    result.add(new TokenImpl(slotId, new String(info.serialNumber).trim()));
                }
                return result;
            } catch (PKCS11Exception e) {
                // PKCS#11 failures are rethrown unchecked, with the original as cause; the
                // declared IOException is not used here.
                throw new ProviderException("could not enumerate slots", e);
            }
        }
    }

    public static class CipherAvBDHWrap extends by.peltelin.crypto.pkcs11.provider.bign.CipherAvBDHWrap {
        /*
         * (non-Javadoc)
         * 
         * @see by.peltelin.crypto.pkcs11.provider.PeltelinAlgorithmSpi#getProvider()
         */
        public PeltelinProvider getProvider() {
            // The wrap ciphers below share the same first-instance lookup as the other nested
            // SPIs.
            return AvHSMProvider.firstInstance;
        }
    }

    public static class CipherBDHWrap extends by.peltelin.crypto.pkcs11.provider.bign.CipherBDHWrap {
        /*
         * (non-Javadoc)
         * 
         * @see by.peltelin.crypto.pkcs11.provider.PeltelinAlgorithmSpi#getProvider()
         */
        public PeltelinProvider getProvider() {
            return AvHSMProvider.firstInstance;
        }
    }

    public static class CipherBignWrap extends by.peltelin.crypto.pkcs11.provider.bign.CipherBignWrap {
        /*
         * (non-Javadoc)
         * 
         * @see by.peltelin.crypto.pkcs11.provider.PeltelinAlgorithmSpi#getProvider()
         */
        public PeltelinProvider getProvider() {
            return AvHSMProvider.firstInstance;
        }
    }
}

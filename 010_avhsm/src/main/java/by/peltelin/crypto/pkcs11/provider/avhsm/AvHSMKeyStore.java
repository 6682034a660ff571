/*
 * Implements a key store for an AvHSM PKCS#11 slot on top of TokenKeyStore. load first parses the
 * properties config from the stream. It then uses the config's slot id to load the native
 * libraries, register a virtual token and hand it to the base class, and only after that lets the
 * base class do its own loading. createPrivateKey maps stored key objects to PrivateKey classes by
 * their key type code. copyPrivateKey moves an entry under a new label. store writes back only the
 * config bytes that load captured.
 */
package by.peltelin.crypto.pkcs11.provider.avhsm;

import by.peltelin.crypto.pkcs11.provider.Pkcs11Common;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Factory;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Session;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.Pkcs11VirtualToken;
import by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.PrivateKeyHandleWrapper;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.TokenKeyStore;
import by.peltelin.crypto.pkcs11.provider.TokenKeyStoreEntryAlias;
import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.pkcs11.provider.bign.BignExtensions;
import by.peltelin.crypto.pkcs11.provider.bign.BignPublicKeyFactory;
import by.peltelin.crypto.pkcs11.provider.bign.EncryptedPrivateKeyInfo;
import by.peltelin.crypto.pkcs11.provider.bign.PrivateKeyAvBds;
import by.peltelin.crypto.pkcs11.provider.bign.PrivateKeyAvBdsHash;
import by.peltelin.crypto.pkcs11.provider.bign.PrivateKeyAvCompoundBds;
import by.peltelin.crypto.pkcs11.provider.bign.PrivateKeyAvCompoundBdsHash;
import by.peltelin.crypto.pkcs11.provider.bign.PrivateKeyBdh;
import by.peltelin.crypto.pkcs11.provider.bign.PrivateKeyBign;
import by.peltelin.crypto.util.NativeLibraryLoader;

import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;

import sun.security.util.Debug;

public class AvHSMKeyStore extends TokenKeyStore implements BignExtensions {

    /**
     * Supplied to the base class through the policy below as the security officer password.
     */
    private static final char[] SECURITY_OFFICER_PASSWORD = "1234567890".toCharArray();

    private static final char[] DEFAULT_USER_PASSWORD = "12345678".toCharArray();

    /**
     * Null unless debugging is enabled for "avhsm", which is why every log call in this class
     * checks it first.
     */
    private static final Debug debug = Debug.getInstance("avhsm");

    /**
     * Requirements handed to TokenKeyStore. Loading needs a store password and an input stream
     * (the config). Storing needs no output stream. Keys need no password of their own. Key
     * entries need a certificate chain. The two fixed passwords above are also supplied from here.
     */
    private static final TokenKeyStorePolicy policy = new TokenKeyStorePolicy() {

        public boolean isStorePasswordRequired() {
            return true;
        }

        public boolean isOutputStreamRequired() {
            return false;
        }

        public boolean isKeyPasswordRequired() {
            return false;
        }

        public boolean isInputStreamRequired() {
            return true;
        }

        public boolean isChainRequiredForKeyEntry() {
            return true;
        }

        public char[] getSecurityOfficerPassword() {
            return SECURITY_OFFICER_PASSWORD;
        }

        public char[] getDefaultUserPassword() {
            return DEFAULT_USER_PASSWORD;
        }

    };

    /**
     * Set by load and read by store. It stays null until load runs, so a store before any load
     * writes nothing.
     */
    private AvHSMKeyStoreConfig config;

    /**
     * Constructor.
     */
    public AvHSMKeyStore() {
        // The base class gets the shared debug sink and the policy; no token is attached until
        // load runs.
        super(debug, policy);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void load(InputStream stream, char[] password) throws CertificateException, PKCS11Exception, IOException {
        // load config
        config = new AvHSMKeyStoreConfig();
        // Must come first, because its slot id selects the token that initialize registers. It
        // reads the stream to its end and throws ProviderException if SlotId is missing or not a
        // number.
        config.load(stream);

        initialize(config);

        // Runs after initialize, so the base loading happens once setPkcs11Common has received the
        // registered token.
        super.load(stream, password);
    }

    /**
     * Creates a private key object for the given key type code; returns null
     * for types that are not exposed as private keys.
     */
    protected PrivateKey createPrivateKey(long objectHandle, byte[] keyId, int keyType)
            throws PKCS11Exception, KeyStoreException {
        // Each known code is bound to this store's virtual slot and the object's key id; for
        // example an object of type CKK_BDS yields a PrivateKeyAvBds.
        PrivateKey privateKey;
        switch (keyType) {
            case CKK_BIGN:
                privateKey = new PrivateKeyBign(getVirtualSlotId(), keyId);
                break;
            case CKK_BDS:
                privateKey = new PrivateKeyAvBds(getVirtualSlotId(), keyId);
                break;
            case CKK_BDS_WITH_HASH:
                privateKey = new PrivateKeyAvBdsHash(getVirtualSlotId(), keyId);
                break;
            case CKK_COMPOUND_BDS:
                privateKey = new PrivateKeyAvCompoundBds(getVirtualSlotId(), keyId);
                break;
            case CKK_COMPOUND_BDS_WITH_HASH:
                privateKey = new PrivateKeyAvCompoundBdsHash(getVirtualSlotId(), keyId);
                break;
            // Codes 0 and 1 are accepted but produce no key, so the caller gets null instead of an
            // exception.
            case 0:
                privateKey = null;
                break;
            case 1:
                privateKey = null;
                break;
            case CKK_BDH:
                // A BDH key is exposed only when its CKA_TOKEN attribute is true; a session object
                // of that type yields null.
                if (Pkcs11Tool.getAttributeValueBoolean(getCryptoki(), getSession(), objectHandle, CKA_TOKEN)) {
                    privateKey = new PrivateKeyBdh(getVirtualSlotId(), keyId);
                } else {
                    privateKey = null;
                }
                break;
            default:
                if (debug != null) {
                    Util.log(debug, "unknown key type!");
                }
                // Any other code aborts the whole call with KeyStoreException rather than skipping
                // the object.
                throw new KeyStoreException("Unknown key type.");
        }
        return privateKey;
    }

    /**
     * Copies the stored private key under the new label and destroys the old
     * object; if copying is prohibited, only the label of the old key is
     * changed.
     */
    protected PrivateKeyHandleWrapper copyPrivateKey(PKCS11 pkcs11, Pkcs11Session session, PrivateKeyHandleWrapper pkhw,
            TokenKeyStoreEntryAlias entryAlias, boolean deleteOld) throws PKCS11Exception {
        TemplateBuilder tb = new TemplateBuilder();
        tb.append(CKA_TOKEN, true);
        tb.append(CKA_PRIVATE, true);
        tb.append(CKA_LABEL, entryAlias.getLabel());
        try {
            // The order is: copy with the new label and token/private flags, destroy the old
            // object, then build the key from the new handle. The old object is therefore removed
            // only once the copy exists.
            long newHandle = pkcs11.C_CopyObject(session.getSessionId(), pkhw.getHandle(), tb.toCkAttributeArray());
            Pkcs11Tool.destroyObject(pkcs11, session, pkhw.getHandle());
            PrivateKeyAbstr privateKey = (PrivateKeyAbstr) EncryptedPrivateKeyInfo.getPrivateKey(pkcs11,
                    session, getVirtualSlotId(), newHandle);
            return new PrivateKeyHandleWrapper(newHandle, privateKey);
        } catch (PKCS11Exception e) {
            // Error code 26, which the log message below calls PROHIBITED, falls back to
            // relabelling the existing object and returns the original wrapper. Any other
            // PKCS11Exception from the copy, the destroy or the key lookup is rethrown.
            if (e.getErrorCode() == 26L) {
                if (debug != null) {
                    Util.log(debug, "failed to copy stored private key: PROHIBITED; so just change its label");
                }
                Pkcs11Tool.setAttributeValue(pkcs11, session, pkhw.getHandle(), CKA_LABEL, entryAlias.getLabel());
                return pkhw;
            } else {
                throw e;
            }
        }
    }

    /**
     * Writes the raw config into the stream.
     */
    protected void store(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException, PKCS11Exception {
        // A null stream is allowed and writes nothing. Only the config is written, so loading the
        // output again reaches the same slot.
        if (stream != null) {
            // write the config content into the stream, so that the key store
            // can later be loaded from it with the same slot settings
            if (config != null && config.getConfigBytes() != null) {
                stream.write(config.getConfigBytes());
            }
        }
    }

    /**
     * Loads the native libraries, registers the virtual token for the
     * configured slot and sets it up for this key store.
     */
    private void initialize(AvHSMKeyStoreConfig config) throws PKCS11Exception, IOException {
        // Comes from the config parsed in load; initialize must not run before that parse.
        long slotId = config.getSlotId();
        if (debug != null) {
            Util.log(debug, "requested slotId: " + slotId);
        }

        NativeLibraryLoader loader = NativeLibraryLoader.getInstance("avjceprov");
        by.peltelin.crypto.pkcs11.provider.lib.avhsm.NativeLibraryLoader nll = by.peltelin.crypto.pkcs11.provider.lib.avhsm.NativeLibraryLoader
                .getInstance(loader.getGeneratedName());
        // AvPolarSSL-avc is loaded before the PKCS#11 module. Only the module's returned path is
        // used, to register the virtual token for the slot.
        nll.loadLibrary("AvPolarSSL-avc");
        String libPath = nll.loadLibrary("avcryptokihsm");
        Pkcs11VirtualToken virtualToken = Pkcs11Factory.getInstance().registerVirtualToken(libPath, slotId);
        // Public keys read through this token are built by a Bign factory bound to the same
        // virtual slot.
        virtualToken.setPublicKeyFactory(new BignPublicKeyFactory(virtualToken.getVirtualSlotId()));

        // Hands the token to the base class before super.load runs in load.
        setPkcs11Common(new Pkcs11Common(virtualToken));
    }

}

/*
 * Serves as a key store backend over hardware tokens reached through TokenLibrary, with a PKCS#11
 * virtual token that holds keys taken out of them. load() has to run first: it loads the native
 * libraries and parameter resources, registers the virtual token and initialises TokenLibrary,
 * which every token method below calls. Keys, certificates and aliases are all addressed by
 * container name, found either by alias through findToken or by device serial through enumerate.
 * Token errors reach callers as IOException, UnrecoverableKeyException or ProviderException,
 * depending on the method.
 */
package by.peltelin.crypto.pkcs11.provider.universal;

import by.peltelin.crypto.avtkncsp.CertificateNotFoundException;
import by.peltelin.crypto.avtkncsp.ContainerNotFoundException;
import by.peltelin.crypto.avtkncsp.Token;
import by.peltelin.crypto.avtkncsp.TokenException;
import by.peltelin.crypto.avtkncsp.TokenLibrary;
import by.peltelin.crypto.pkcs11.provider.AvMemoryTokenKeyStoreConfig;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Factory;
import by.peltelin.crypto.pkcs11.provider.Pkcs11VirtualToken;
import by.peltelin.crypto.pkcs11.provider.PrivateKeyHandleWrapper;
import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.pkcs11.provider.bign.BignPublicKeyFactory;
import by.peltelin.crypto.pkcs11.provider.bign.EncryptedPrivateKeyInfo;
import by.peltelin.crypto.util.NativeLibraryLoader;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * Key store over the tokens that TokenLibrary enumerates. Entries are found by container name on
 * the first token that has it; the certificate is the one in the container. An index entry takes
 * its certificate file when there is one, and otherwise the certificate of its container on the
 * token with its serial number.
 */
class AvTokenKeyStoreImpl extends AbstractTokenKeyStore {

    /**
     * Each string is used only as a file name suffix: load() reads it as the resource
     * params/<entry>, in array order.
     */
    private static final String[] PARAMS = {"1.2.112.0.2.0.1176.2.3.10",
                                            "1.2.112.0.2.0.1176.2.3.10.1",
                                            "1.2.112.0.2.0.1176.2.3.10.2",
                                            "1.2.112.0.2.0.1176.2.3.3",
                                            "1.2.112.0.2.0.1176.2.3.3.1",
                                            "1.2.112.0.2.0.1176.2.3.3.2",
                                            "1.2.112.0.2.0.1176.2.3.6",
                                            "1.2.112.0.2.0.1176.2.3.6.1",
                                            "1.2.112.0.2.0.1176.2.3.6.2",
                                            "1.2.112.0.2.0.34.101.45.3.1",
                                            "1.2.112.0.2.1.28147.3.1",
                                            "1.2.112.1.3.1.1.1.3",
                                            "1.2.112.1.3.1.1.2.3",
                                            "1.2.112.1.3.1.3.1",
                                            "1.3.6.1.4.1.12656.105.10",
                                            "1.3.6.1.4.1.12656.105.10.1",
                                            "1.3.6.1.4.1.12656.105.10.2",
                                            "1.3.6.1.4.1.12656.4.30",
                                            "1.3.6.1.4.1.12656.4.30.1",
                                            "1.3.6.1.4.1.12656.4.30.2",
                                            "1.3.6.1.4.1.12656.7.2",
                                            "1.3.6.1.4.1.12656.7.2.1",
                                            "1.3.6.1.4.1.12656.7.2.2",
                                            "1.3.6.1.4.1.12656.7.3",
                                            "1.3.6.1.4.1.12656.7.3.1",
                                            "1.3.6.1.4.1.12656.7.5.1",
                                            "1.3.6.1.4.1.12656.7.5.2"};

    /**
     * Set by load(). getKey reads its slot id, so getKey depends on load() having run first.
     */
    private Pkcs11VirtualToken virtualToken;

    public AvTokenKeyStoreImpl() throws PKCS11Exception, IOException {
        super();
    }

    @Override
    public void load() throws IOException, PKCS11Exception {
        // Two loaders are involved: this one loads the PKCS#11 pair below, and the generated name
        // it reports creates the second loader, from another package, which loads the token
        // libraries and parameter resources.
        NativeLibraryLoader libraryLoader = NativeLibraryLoader.getInstance("avjceprov");
        by.peltelin.crypto.pkcs11.provider.lib.avtoken.NativeLibraryLoader nll
                = by.peltelin.crypto.pkcs11.provider.lib.avtoken.NativeLibraryLoader
                        .getInstance(libraryLoader.getGeneratedName());
        libraryLoader.loadLibrary("avc");
        // Only this call's return value is kept, and it names the PKCS#11 module that is
        // registered as the virtual token.
        String pkcs11Lib = libraryLoader.loadLibrary("avcryptokibignmt");

        AvMemoryTokenKeyStoreConfig config = AvMemoryTokenKeyStoreConfig.getDefault();

        virtualToken = Pkcs11Factory.getInstance().registerVirtualToken(pkcs11Lib,
                                                                        2L,
                                                                        config.toInitParameter(),
                                                                        true);
        // The public key factory is bound to the same virtual slot that getKey later decrypts keys
        // into.
        virtualToken.setPublicKeyFactory(new BignPublicKeyFactory(virtualToken.getVirtualSlotId()));

        virtualToken.setDefaultPassword("12345678");
        // One extra native library is loaded only when the second loader reports a non-Windows
        // system.
        if (!nll.isWin()) {
            nll.loadLibrary("avhid");
        }
        nll.loadLibrary("AvToken");
        nll.loadLibrary("AvPass");
        nll.loadLibrary("AvTknCSP");
        nll.loadLibrary("AvTknCSPWrapper");
        // All parameter resources are in place before TokenLibrary.init() runs below.
        for (String param : PARAMS) {
            nll.loadResource("params/" + param);
        }
        // load() declares only IOException and PKCS11Exception, so any init failure is rethrown as
        // an unchecked ProviderException with the original exception kept as its cause.
        try {
            TokenLibrary.init();
        } catch (Exception e) {
            ProviderException pe = new ProviderException(e.getMessage());
            pe.initCause(e);
            throw pe;
        }
    }

    /**
     * An entry with its own certificate file never touches a token. Otherwise the result is null
     * when tokens are unsupported, no token has the entry's serial, or the container or
     * certificate is missing. A missing container is only logged, while any other TokenException
     * becomes an IOException.
     */
    @Override
    public KeyEntry createEntryFromIndex(PersonalStoreIndex.StoreEntry entry, CertificateFactory cf)
            throws IOException, CertificateException {
        if (entry.isCertExists()) {
            return loadEntryFromFile(entry, cf);
        }
        if (!isSupported()) {
            return null;
        }
        String label = entry.getLabel();
        try {
            for (Token token : TokenLibrary.enumerate()) {
                // Only the first token whose serial matches is read, and the method returns right
                // away, so later tokens with the same serial are never tried.
                if (token.getSerialNumber().equals(entry.getDeviceSerial())) {
                    X509Certificate cert = readCertificate(token, label, cf);
                    return cert == null ? null : new KeyEntry(cert, label, getProvType(), entry.getDeviceSerial());
                }
            }
        } catch (ContainerNotFoundException e) {
            if (Util.isDebugUniversal()) {
                Util.logUni(getClass().getName() + ".createEntryFromIndex(): container not found");
            }
        } catch (TokenException e) {
            throw new IOException(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Exports the container's private key encrypted under a fresh 20-byte random password, passing
     * the caller's password as a string, and then decrypts it with those same bytes into the
     * virtual token's slot. An empty token list throws, while an alias found on no token yields
     * null. Any other failure is wrapped in UnrecoverableKeyException with its cause.
     */
    @Override
    public PrivateKey getKey(KeyEntry entry, char[] password) throws UnrecoverableKeyException {
        checkSupport();
        String alias = entry.getAlias();
        try {
            if (Util.isDebugUniversal()) {
                Util.logUni(getClass().getName() + ".getKey(): enumerating tokens");
            }
            Token[] tokens = TokenLibrary.enumerate();
            if (Util.isDebugUniversal()) {
                Util.logUni(getClass().getName() + ".getKey(): found tokens: " + Arrays.toString(tokens));
            }
            // No tokens at all is treated as an error, unlike an unknown alias, which returns null
            // below.
            if (tokens.length == 0) {
                throw new UnrecoverableKeyException("No AvToken/AvPass devices found");
            }

            // This lookup is separate from the enumeration above, which here serves only for the
            // empty check and logging.
            Token token = TokenLibrary.findToken(alias);

            if (token == null) {
                if (Util.isDebugUniversal()) {
                    Util.logUni(getClass().getName() + ".getKey(): token with specified alias not found");
                }
                return null;
            }
            if (Util.isDebugUniversal()) {
                Util.logUni(getClass().getName() + ".getKey(): token with specified alias found, serial number: " +
                        token.getSerialNumber());
            }
            SecureRandom sr;
            try {
                // The BelPrd generator is the one AvUniversalProvider registers; when no installed
                // provider offers it, the platform default is used instead.
                sr = SecureRandom.getInstance("BelPrd");
            } catch (NoSuchAlgorithmException e) {
                sr = new SecureRandom();
            }

            // random one-time password protecting the exported key
            byte[] passwordBytes = new byte[20];

            sr.nextBytes(passwordBytes);
            if (Util.isDebugUniversal()) {
                Util.logUni(getClass().getName() + ".getKey(): exporting private key");
            }
            // The same passwordBytes go to decryptWrapped below, so they must stay unchanged
            // between the two calls.
            byte[] keyBytes = token.exportKey(alias, new String(password), passwordBytes);

            EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(keyBytes);

            epki.setVirtualSlotId(virtualToken.getVirtualSlotId());
            if (Util.isDebugUniversal()) {
                Util.logUni(getClass().getName() + ".getKey(): decrypting private key");
            }

            PrivateKeyHandleWrapper pkhw = epki.decryptWrapped(passwordBytes, alias);

            return pkhw.getPrivateKey();
        } catch (UnrecoverableKeyException e) {
            throw e;
        } catch (Exception e) {
            UnrecoverableKeyException uke = new UnrecoverableKeyException(e.getMessage());

            uke.initCause(e);
            throw uke;
        }
    }

    /**
     * Returns null when tokens are unsupported, when no token has the alias, or when its container
     * holds no certificate. Token errors become IOException.
     */
    @Override
    public X509Certificate getCertificate(KeyEntry entry, CertificateFactory cf) throws CertificateException, IOException {
        if (!isSupported()) {
            return null;
        }
        String alias = entry.getAlias();
        try {
            Token token = TokenLibrary.findToken(alias);
            if (token == null) {
                if (Util.isDebugUniversal()) {
                    Util.logUni(getClass().getName() + ".getCertificate(): token with specified alias not found");
                }
                return null;
            }
            return readCertificate(token, alias, cf);
        } catch (TokenException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * The certificate in the token's container, or null when the container holds none.
     */
    private X509Certificate readCertificate(Token token, String container, CertificateFactory cf)
            throws TokenException, CertificateException {
        try {
            byte[] certificateBytes = token.readCertificate(container);
            // A null or empty result counts as "no certificate" and is never handed to the
            // factory, which would report it as a parse error.
            if (certificateBytes == null || certificateBytes.length == 0) {
                return null;
            }
            // Only CertificateNotFoundException turns into null below; a malformed certificate's
            // CertificateException and any other TokenException reach the caller.
            return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certificateBytes));
        } catch (CertificateNotFoundException e) {
            if (Util.isDebugUniversal()) {
                Util.logUni(getClass().getName() + ".readCertificate(): certificate not found");
            }
            return null;
        }
    }

    /**
     * Writes the certificate's DER encoding into the container named by the alias and passes the
     * password as a string. Unlike getCertificate, a missing token here is an IOException, while
     * unsupported tokens make this a no-op.
     */
    @Override
    public void setCertificate(KeyEntry entry, X509Certificate certificate, char[] password) throws IOException, CertificateEncodingException {
        if (!isSupported()) {
            return;
        }
        String alias = entry.getAlias();
        try {
            Token token = TokenLibrary.findToken(alias);
            if (token == null) {
                throw new IOException("AvToken/AvPass device with alias " + alias + " not found");
            }
            if (Util.isDebugUniversal()) {
                Util.logUni(getClass().getName() + ".setCertificate(): writing certificate to token, serial number: " +
                        token.getSerialNumber());
            }
            token.writeCertificate(certificate.getEncoded(), alias, new String(password));
        } catch (TokenException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * The token keeps no public key apart from the certificate, so this is the public key of the
     * certificate in the entry's container, or null when it has none.
     */
    @Override
    public PublicKey getPublicKey(KeyEntry entry, char[] password) throws UnrecoverableKeyException {
        checkSupport();
        try {
            // A new X509 factory is made on every call, and the password argument is not used. Any
            // failure, including one from getCertificate, is wrapped as UnrecoverableKeyException.
            X509Certificate certificate = getCertificate(entry, CertificateFactory.getInstance("X509"));
            return certificate == null ? null : certificate.getPublicKey();
        } catch (Exception e) {
            UnrecoverableKeyException uke = new UnrecoverableKeyException(e.getMessage());

            uke.initCause(e);
            throw uke;
        }
    }

    /**
     * Tokens that report the same serial appear only once because a HashSet is used, and the order
     * is the set's, not the enumeration's. Any failure becomes ProviderException.
     */
    @Override
    public Collection<String> listDeviceSerials() {
        try {
            if (Util.isDebugUniversal()) {
            Util.logUni(getClass().getName() + ".listDeviceSerials(): enumerating tokens");
            }
            Token[] tokens = TokenLibrary.enumerate();

            if (Util.isDebugUniversal()) {
            Util.logUni(getClass().getName() + ".listDeviceSerials(): found tokens: " + Arrays.toString(tokens));
            }
            if (tokens.length == 0) {
                // The empty case gives an immutable list, while the normal case gives a mutable
                // set.
                return Collections.emptyList();
            }

            Set<String> result = new HashSet<>();

            for (Token token : tokens) {
                result.add(token.getSerialNumber());
            }
            if (Util.isDebugUniversal()) {
            Util.logUni(getClass().getName() + ".listDeviceSerials(), result: " + result);
            }
            return result;
        } catch (Exception e) {
            throw new ProviderException(e.getMessage(), e);
        }
    }

    /**
     * Gives the container names of the first token whose serial equals deviceSerial. When there
     * are no tokens, or none matches, the result is an empty enumeration; failures become
     * ProviderException.
     */
    @Override
    public Enumeration<String> enumerateAliases(String deviceSerial) {
        try {
            if (Util.isDebugUniversal()) {
            Util.logUni(getClass().getName() + ".listDeviceSerials(): enumerating tokens");
            }
            Token[] tokens = TokenLibrary.enumerate();

            if (Util.isDebugUniversal()) {
            Util.logUni(getClass().getName() + ".listDeviceSerials(): found tokens: " + Arrays.toString(tokens));
            }
            if (tokens.length == 0) {
                return Collections.enumeration(Collections.<String>emptyList());
            }

            for (Token token : tokens) {
                if (token.getSerialNumber().equals(deviceSerial)) {
                    return token.containers();
                }
            }
        } catch (Exception e) {
            throw new ProviderException(e.getMessage(), e);
        }
        return Collections.enumeration(Collections.<String>emptyList());
    }
}

/*
 * Adapts a hardware token, reached through the TokenLibrary Token API, to the generic
 * TokenKeyStore base class, where each container on the token is one alias holding a private key
 * and a single stored certificate. Loading picks the token, turns the supplied password or
 * callback into a CallbackHandler, checks the PIN and then delegates to the base load with a
 * virtual slot id from the provider. A private key is read by exporting the container's key
 * encrypted under 20 fresh random bytes and decrypting it with the same bytes into a PKCS#11
 * object through EncryptedPrivateKeyInfo; writing keys runs that path in reverse. The base class
 * calls back through the DeviceHandler methods to import keys, write certificates and delete
 * containers, and storing only changes the token PIN. The token and handler fields are shared by
 * every method, so one of the engineLoad methods must run first.
 */
package by.peltelin.crypto.pkcs11.provider.avtoken;

import by.peltelin.crypto.avtkncsp.CertificateNotFoundException;
import by.peltelin.crypto.avtkncsp.ContainerAlreadyExistsException;
import by.peltelin.crypto.avtkncsp.ContainerNotFoundException;
import by.peltelin.crypto.avtkncsp.InvalidContainerPasswordException;
import by.peltelin.crypto.avtkncsp.InvalidPKCS8PasswordException;
import by.peltelin.crypto.avtkncsp.InvalidTokenLicenseException;
import by.peltelin.crypto.avtkncsp.InvalidTokenStateException;
import by.peltelin.crypto.avtkncsp.Token;
import by.peltelin.crypto.avtkncsp.TokenContainersEnumeration;
import by.peltelin.crypto.avtkncsp.TokenException;
import by.peltelin.crypto.avtkncsp.TokenLibrary;
import by.peltelin.crypto.avtkncsp.TokenNotFoundException;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Session;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.PrivateKeyHandleWrapper;
import by.peltelin.crypto.pkcs11.provider.SecretKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.TokenKeyStore;
import by.peltelin.crypto.pkcs11.provider.TokenKeyStoreEntry;
import by.peltelin.crypto.pkcs11.provider.TokenKeyStoreEntryAlias;
import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.pkcs11.provider.bign.BignExtensions;
import by.peltelin.crypto.pkcs11.provider.bign.EncryptedPrivateKeyInfo;
import by.peltelin.crypto.pkcs11.provider.bign.PrivateKeyAvBds;
import by.peltelin.crypto.pkcs11.provider.bign.PrivateKeyAvBdsHash;
import by.peltelin.crypto.pkcs11.provider.bign.PrivateKeyAvCompoundBds;
import by.peltelin.crypto.pkcs11.provider.bign.PrivateKeyAvCompoundBdsHash;
import by.peltelin.crypto.pkcs11.provider.bign.PrivateKeyBdh;
import by.peltelin.crypto.pkcs11.provider.bign.PrivateKeyBign;

import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

import sun.security.util.Debug;
import sun.security.x509.X500Name;

/**
 * KeyStore implementation that can read from AvTokens.
 */
public class AvTokenKeyStore
        extends TokenKeyStore
        implements TokenKeyStore.DeviceHandler, BignExtensions {

    /**
     * Read once when the class initializes, so changing the system property later has no effect.
     * It is true unless the property equals "true" in any letter case, and it gates
     * writeCertificateToDevice.
     */
    private static final boolean tokenCertificateWriteEnabled =
            !"true".equalsIgnoreCase(
                    System.getProperty("by.peltelin.crypto.provider.avtoken.write.certificate.disabled", "false")
            );
    /**
     * Defaults to false and becomes true only when the property equals "true" in any letter case.
     * While it is false, a wrong PIN during load is only logged and loading carries on.
     */
    private static final boolean avpassWrongStorePasswordAlertEnabled =
            "true".equalsIgnoreCase(
                    System.getProperty("by.peltelin.crypto.provider.avtoken.avpass.storepasswordalert.enabled", "false")
            );

    /**
     * The policy's getter returns this same array instance to the base class, not a copy.
     */
    private static final char[] SECURITY_OFFICER_PASSWORD = "1234567890".toCharArray();
    /**
     * The policy's getter also returns this array instance itself rather than a copy.
     */
    private static final char[] DEFAULT_USER_PASSWORD = "12345678".toCharArray();
    /**
     * Debug.getInstance returns null unless "avtoken" debugging is enabled through the
     * java.security.debug property, which is why most log calls are guarded by a null check.
     */
    private static final Debug debug = Debug.getInstance("avtoken");

    /**
     * Wraps a fixed char[] as a CallbackHandler, so getPassword can treat a plain password and a
     * caller-supplied handler the same way.
     */
    private static class PasswordCallbackHandler
            implements CallbackHandler {
        private char[] password;

        private PasswordCallbackHandler(char[] password) {
            if (password != null) {
                // The array is cloned so that a caller clearing its own array after load does not
                // erase this copy. A null password stays null, and the callback then receives
                // null.
                this.password = password.clone();
            }
        }

        public void handle(Callback[] callbacks)
                throws IOException, UnsupportedCallbackException {
            // Only the first callback is examined. Any other type raises
            // UnsupportedCallbackException, which getPassword turns into a LoginException.
            if (!(callbacks[0] instanceof PasswordCallback)) {
                throw new UnsupportedCallbackException(callbacks[0]);
            }
            PasswordCallback pc = (PasswordCallback) callbacks[0];
            pc.setPassword(password);
        }

        /**
         * Overwrites the held copy with spaces before the object is collected.
         */
        protected void finalize()
                throws Throwable {
            if (password != null) {
                Arrays.fill(password, ' ');
            }
            super.finalize();
        }
    }

    /**
     * The policy tells the base class that no store password, key password or stream is needed for
     * load or store, but that key entries need a certificate chain.
     */
    private static final TokenKeyStorePolicy policy =
            new TokenKeyStorePolicy() {

                @Override
                public boolean isStorePasswordRequired() {
                    return false;
                }

                @Override
                public boolean isOutputStreamRequired() {
                    return false;
                }

                @Override
                public boolean isKeyPasswordRequired() {
                    return false;
                }

                @Override
                public boolean isInputStreamRequired() {
                    return false;
                }

                @Override
                public boolean isChainRequiredForKeyEntry() {
                    return true;
                }

                @Override
                public char[] getSecurityOfficerPassword() {
                    return SECURITY_OFFICER_PASSWORD;
                }

                @Override
                public char[] getDefaultUserPassword() {
                    return DEFAULT_USER_PASSWORD;
                }
            };

    /**
     * When this is non-null and store receives a stream, these bytes are copied to that stream.
     */
    private byte[] loadedBytes;
    /**
     * Set by either engineLoad method. Every other method dereferences it, so any call made before
     * a load fails with a NullPointerException.
     */
    private Token token;
    /**
     * Supplies the current PIN on demand. A null handler means no PIN, and getPassword then
     * returns null.
     */
    private CallbackHandler handler;

    /**
     * Registers this instance as the device handler, so that the DeviceHandler methods below
     * receive the base class's writes and deletions.
     */
    public AvTokenKeyStore() {
        super(debug, policy);
        setDeviceHandler(this);
    }

    /**
     * Only AvTokenLoadStoreParameter is accepted, because it carries the token to use. Any other
     * parameter type raises IllegalArgumentException before any state changes.
     */
    public void engineLoad(KeyStore.LoadStoreParameter param)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        if (debug != null) {
            Util.log(debug, getClass().getName() + ".engineLoad(" + param + ")");
        }
        if (!(param instanceof AvTokenLoadStoreParameter)) {
            throw new IllegalArgumentException("LoadStoreParameter must be AvTokenLoadStoreParameter");
        }
        token = ((AvTokenLoadStoreParameter) param).getToken();
        if (token == null) {
            throw new IllegalArgumentException("load parameter token should not be null");
        }
        // A PasswordProtection becomes a fixed-password handler and a CallbackHandlerProtection
        // supplies its handler directly. Any other protection type, or none, leaves no handler, so
        // the PIN check runs with a null PIN.
        KeyStore.ProtectionParameter pp = param.getProtectionParameter();
        if (pp instanceof KeyStore.PasswordProtection) {
            char[] password = ((KeyStore.PasswordProtection) pp).getPassword();
            if (password == null) {
                handler = null;
            } else {
                handler = new PasswordCallbackHandler(password);
            }
        } else if (pp instanceof KeyStore.CallbackHandlerProtection) {
            handler = ((KeyStore.CallbackHandlerProtection) pp).getCallbackHandler();
        } else {
            handler = null;
        }
        try {
            // There is no stream in this path. PKCS11Exception is wrapped as an IOException to fit
            // the KeyStoreSpi signature.
            load(null);
        } catch (PKCS11Exception e) {
            IOException e1 = new IOException(e.getMessage());
            e1.initCause(e);
            throw e1;
        }
    }

    /**
     * Always binds to the first token TokenLibrary enumerates. When several are attached, the
     * others cannot be reached this way, and an empty list raises IOException.
     */
    public void engineLoad(InputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        if (debug != null) {
            Util.log(debug, getClass().getName() + ".engineLoad(stream, password)");
        }
        try {
            Token[] tokens = TokenLibrary.enumerate();
            if (tokens.length == 0) {
                throw new IOException("no token found");
            }
            token = tokens[0];
        } catch (InvalidTokenStateException e) {
            IOException ioe = new IOException("internal token error");
            ioe.initCause(e);
            throw ioe;
        }
        // A null password leaves no handler, which gives a null PIN in load and in later
        // deletions.
        if (password == null) {
            handler = null;
        } else {
            handler = new PasswordCallbackHandler(password);
        }
        try {
            load(stream);
        } catch (PKCS11Exception e) {
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }
    }

    /**
     * Fetches the PIN through the handler and verifies it on the token, then sets the provider's
     * virtual slot id and calls the base load with a null password, because the policy declares
     * that no store password is needed.
     */
    protected void load(InputStream stream)
            throws CertificateException, PKCS11Exception, IOException {
        try {
            char[] password = getPassword(handler, false, false);
            try {
                // A missing password is passed to the token as a null string. A failed check
                // throws only when the alert flag is on; otherwise it is logged and the load
                // continues.
                if (!token.checkPin(password == null ? null : new String(password))) {
                    if (avpassWrongStorePasswordAlertEnabled) {
                        throw new InvalidContainerPasswordException("invalid pin");
                    } else {
                        Util.log("wrong store password provided, but avpassWrongStorePasswordAlertEnabled=false");
                    }
                }
            } catch (TokenException e) {
                IOException ioe = new IOException("internal token error");
                ioe.initCause(e);
                throw ioe;
            }
            // The slot id is set here, right before the base class load runs.
            setVirtualSlotId(AvTokenProvider.getVirtualSlotId());
            super.load(stream, null);
        } catch (LoginException e) {
            // A LoginException from getPassword, which an unsupported callback causes, is reported
            // as an IOException with the message "login failed".
            IOException ioe = new IOException("login failed");
            ioe.initCause(e);
            throw ioe;
        }
    }

    /**
     * Builds a prompt such as "T S/N 42 old password: " for a token named T with serial 42 and
     * isOld true. isNew takes precedence over isOld, and with neither set the prompt is "T S/N 42
     * password: ". Returns null when there is no handler.
     */
    private char[] getPassword(CallbackHandler handler, boolean isNew, boolean isOld)
            throws LoginException, IOException {
        if (handler == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(token.getName());
        sb.append(" S/N ");
        sb.append(token.getSerialNumber());
        if (isNew) {
            sb.append(" new");
        } else if (isOld) {
            sb.append(" old");
        }
        sb.append(" password: ");
        AvTokenCallback callback = new AvTokenCallback(token, sb.toString(), false);
        try {
            handler.handle(new Callback[]{callback});
        } catch (UnsupportedCallbackException e) {
            LoginException le = new LoginException("unable to perform password callback");
            le.initCause(e);
            throw le;
        }
        // The callback's own copy is cleared right after the value is taken, so only the returned
        // array keeps the PIN.
        char[] password = callback.getPassword();
        callback.clearPassword();
        return password;
    }

    /**
     * Returns the token's live container enumeration. Callers must close it, as
     * getCertificateAlias does in its finally block.
     */
    protected Enumeration<String> enumerateAliases() {
        return token.containers();
    }

    /**
     * Appends each container name not already in the list, so duplicates are skipped. The
     * enumeration is closed in the finally block even when iteration throws.
     */
    protected void listAliases(List aliases) {
        TokenContainersEnumeration containers = token.containers();
        try {
            while (containers.hasMoreElements()) {
                String next = containers.nextElement();
                if (!aliases.contains(next)) {
                    aliases.add(next);
                }
            }
        } finally {
            containers.close();
        }
    }

    /**
     * TokenException is rethrown as the unchecked ProviderException because this method's
     * signature allows no checked exceptions.
     */
    protected boolean containsAlias(TokenKeyStoreEntryAlias entryAlias) {
        try {
            return token.isContainerPresent(entryAlias.getLabel());
        } catch (TokenException e) {
            ProviderException e1 = new ProviderException(e.getMessage());
            e1.initCause(e);
            throw e1;
        }
    }

    /**
     * The base class entry is removed before the device container. The method returns false only
     * when the token reports the container missing during deletion; a container that is already
     * absent at the presence check still gives true.
     */
    protected boolean deleteEntry(TokenKeyStoreEntryAlias alias)
            throws KeyStoreException, PKCS11Exception {
        super.deleteEntry(alias);
        try {
            deleteContainerFromDevice(alias.getLabel());
        } catch (ContainerNotFoundException e) {
            if (debug != null) {
                Util.log(debug, "no container: ");
                e.printStackTrace();
            }
            return false;
        } catch (TokenException e) {
            KeyStoreException e1 = new KeyStoreException(e.getMessage());
            e1.initCause(e);
            throw e1;
        }
        return true;
    }

    /**
     * Does nothing when the container is absent, so deleting an unknown alias is not an error
     * here.
     */
    private void deleteContainerFromDevice(String alias)
            throws TokenNotFoundException, ContainerNotFoundException,
            InvalidTokenStateException, InvalidContainerPasswordException,
            KeyStoreException, InvalidTokenLicenseException {
        if (debug != null) {
            Util.log(debug, "deleting container from token, alias: " + alias);
        }
        if (token.isContainerPresent(alias)) {
            if (debug != null) {
                Util.log(debug, "container found");
            }
            deleteContainerFromDeviceInternal(alias);
        } else {
            if (debug != null) {
                Util.log(debug, "container not found");
            }
        }
    }

    /**
     * A PIN is requested only when the token says one is needed; otherwise deleteContainer
     * receives null. Both LoginException and IOException from the prompt become a
     * KeyStoreException with the message "login failed".
     */
    private void deleteContainerFromDeviceInternal(String alias)
            throws KeyStoreException, TokenNotFoundException, ContainerNotFoundException,
            InvalidTokenStateException, InvalidContainerPasswordException,
            InvalidTokenLicenseException {
        String password = null;
        if (token.isPinRequired()) {
            try {
                char[] pinChars = getPassword(handler, false, false);
                password = pinChars == null ? null : new String(pinChars);
            } catch (LoginException e) {
                throw new KeyStoreException("login failed", e);
            } catch (IOException e) {
                throw new KeyStoreException("login failed", e);
            }
        }
        token.deleteContainer(alias, password);
    }

    /**
     * Certificate parse errors and token errors become ProviderException. A missing container or
     * certificate yields null.
     */
    protected X509Certificate getCertificate(TokenKeyStoreEntryAlias alias) {
        try {
            return readCertificateFromDevice(alias.getLabel());
        } catch (CertificateException e) {
            ProviderException e1 = new ProviderException(e.getMessage());
            e1.initCause(e);
            throw e1;
        } catch (TokenException e) {
            ProviderException e1 = new ProviderException(e.getMessage());
            e1.initCause(e);
            throw e1;
        }
    }

    /**
     * Returns null when the container is absent, when the token returns null or empty bytes, or
     * when the token reports the container or the certificate as missing. Malformed certificate
     * bytes still propagate as CertificateException.
     */
    private X509Certificate readCertificateFromDevice(String alias)
            throws CertificateException, TokenNotFoundException, InvalidTokenStateException,
            InvalidTokenLicenseException {
        if (debug != null) {
            Util.log(debug, "reading certificate from container: " + alias);
        }
        try {
            if (token.isContainerPresent(alias)) {
                if (debug != null) {
                    Util.log(debug, "container found");
                }
                byte[] certificateBytes = token.readCertificate(alias);
                if ((certificateBytes == null) || certificateBytes.length == 0) {
                    Util.log(debug, "no certificate found");
                    return null;
                } else {
                    CertificateFactory cf = CertificateFactory.getInstance("X509");
                    return (X509Certificate) cf.generateCertificate(
                            new ByteArrayInputStream(certificateBytes));
                }
            } else {
                if (debug != null) {
                    Util.log(debug, "container not found");
                }
                return null;
            }
        } catch (ContainerNotFoundException e) {
            if (debug != null) {
                Util.log(debug, "no container: ");
                e.printStackTrace();
            }
            return null;
        } catch (CertificateNotFoundException e) {
            if (debug != null) {
                Util.log(debug, "no certificate: ");
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Scans every container, reading and parsing its certificate and comparing it with equals. The
     * first match wins, so the cost is one token read per container until a match is found;
     * containers without a certificate give null and never match.
     */
    protected String getCertificateAlias(Certificate cert) {
        Enumeration<String> aliases = enumerateAliases();
        try {
            while (aliases.hasMoreElements()) {
                String next = aliases.nextElement();
                try {
                    Certificate certificate = readCertificateFromDevice(next);
                    if (cert.equals(certificate)) {
                        return next;
                    }
                } catch (CertificateException e) {
                    ProviderException e1 = new ProviderException(e.getMessage());
                    e1.initCause(e);
                    throw e1;
                } catch (TokenException e) {
                    ProviderException e1 = new ProviderException(e.getMessage());
                    e1.initCause(e);
                    throw e1;
                }
            }
        } finally {
            // Only the token's enumeration type has close(), so the enumeration is checked before
            // closing it.
            if (aliases instanceof TokenContainersEnumeration) {
                ((TokenContainersEnumeration) aliases).close();
            }
        }
        return null;
    }

    /**
     * The chain never holds more than the one certificate stored in the container, with no
     * intermediates.
     */
    protected Certificate[] getCertificateChain(TokenKeyStoreEntryAlias alias) {
        X509Certificate certificate = getCertificate(alias);
        return certificate == null ? null : new X509Certificate[]{certificate};
    }

    /**
     * Creation dates are not tracked, so this always returns null.
     */
    protected Date getCreationDate(TokenKeyStoreEntryAlias entryAlias) {
        return null;
    }

    /**
     * Tries the key already known to the base class first, and exports it from the token only when
     * that gives null. A wrong container password or an undecodable key becomes
     * UnrecoverableKeyException, a missing container gives null, and other token or certificate
     * errors become KeyStoreException.
     */
    protected Key getPrivateKey(TokenKeyStoreEntryAlias alias, char[] password)
            throws PKCS11Exception, KeyStoreException, IOException,
            UnrecoverableKeyException {
        Key privateKey = super.getPrivateKey(alias, password);
        if (privateKey == null) {
            if (debug != null) {
                Util.log(debug, "key not exported yet");
            }
            try {
                privateKey = loadPrivateKeyFromDevice(alias, password);
            } catch (InvalidKeyException e) {
                UnrecoverableKeyException uke = new UnrecoverableKeyException(e.getMessage());
                uke.initCause(e);
                throw uke;
            } catch (ContainerNotFoundException e) {
                if (debug != null) {
                    Util.log(debug, "container not found");
                    e.printStackTrace();
                }
                return null;
            } catch (InvalidContainerPasswordException e) {
                UnrecoverableKeyException uke = new UnrecoverableKeyException(e.getMessage());
                uke.initCause(e);
                throw uke;
            } catch (CertificateException e) {
                KeyStoreException kse = new KeyStoreException(e.getMessage());
                kse.initCause(e);
                throw kse;
            } catch (TokenException e) {
                KeyStoreException kse = new KeyStoreException(e.getMessage());
                kse.initCause(e);
                throw kse;
            }
        }
        return privateKey;
    }


    /**
     * Checks the container password with a throwaway export before the base class loads the key,
     * so a wrong password surfaces as UnrecoverableKeyException even when the key is already
     * known.
     */
    protected PrivateKey loadPrivateKey(TokenKeyStoreEntry.PrivateKeyEntry keyEntry, char[] password)
            throws PKCS11Exception, IOException, KeyStoreException, UnrecoverableKeyException {
        try {
            checkPassword(keyEntry.getLabel(), password);
        } catch (InvalidContainerPasswordException e) {
            UnrecoverableKeyException uke = new UnrecoverableKeyException(e.getMessage());
            uke.initCause(e);
            throw uke;
        } catch (TokenException e) {
            KeyStoreException kse = new KeyStoreException(e.getMessage());
            kse.initCause(e);
            throw kse;
        }
        return super.loadPrivateKey(keyEntry, password);
    }

    /**
     * Secret keys are not stored on this token, so this always returns null.
     */
    protected SecretKeyAbstr loadSecretKey(TokenKeyStoreEntry.SecretKeyEntry keyEntry, char[] password)
            throws PKCS11Exception, IOException, KeyStoreException {
        return null;
    }

    /**
     * Checks the password by exporting the container's key under random wrap bytes and discarding
     * the result. If the token rejects the password, it throws InvalidContainerPasswordException.
     */
    private void checkPassword(String containerName, char[] password)
            throws TokenNotFoundException, ContainerNotFoundException,
            InvalidContainerPasswordException, InvalidTokenStateException,
            InvalidTokenLicenseException {
        if (debug != null) {
            Util.log(debug, "cheking passwordProtection for container: " + containerName);
        }
        SecureRandom sr;
        try {
            // Uses the named "BelPrd" generator when a provider offers it, and otherwise the
            // platform default SecureRandom.
            sr = SecureRandom.getInstance("BelPrd");
        } catch (NoSuchAlgorithmException e) {
            sr = new SecureRandom();
        }
        byte[] passwordBytes = new byte[20];
        sr.nextBytes(passwordBytes);
        token.exportKey(containerName, new String(password), passwordBytes);
    }

    /**
     * Exports the encrypted key, reads the container's certificate if it has one, then decrypts
     * the key into a PKCS#11 object and registers it with the base class, attaching the
     * certificate as a one-element chain when present.
     */
    private Key loadPrivateKeyFromDevice(TokenKeyStoreEntryAlias alias, char[] password)
            throws TokenNotFoundException, ContainerNotFoundException,
            InvalidContainerPasswordException, PKCS11Exception, KeyStoreException,
            CertificateException, InvalidKeyException, IOException,
            InvalidTokenStateException, InvalidTokenLicenseException {
        String containerName = alias.getLabel();
        if (debug != null) {
            Util.log(debug, "exporting key from container: " + containerName);
        }
        SecureRandom sr;
        try {
            sr = SecureRandom.getInstance("BelPrd");
        } catch (NoSuchAlgorithmException e) {
            sr = new SecureRandom();
        }
        byte[] passwordBytes = new byte[20];
        sr.nextBytes(passwordBytes);
        // The token encrypts the exported key under passwordBytes, and the same array is passed to
        // decryptWrapped below, so it must not change between the two calls.
        byte[] keyBytes = token.exportKey(containerName, new String(password), passwordBytes);
        X509Certificate certificate = null;
        // Errors reading or parsing the certificate are logged and swallowed. The key is still
        // loaded, only without a subject or a chain.
        try {
            if (debug != null) {
                Util.log(debug, "reading certificate from container");
            }
            byte[] certificateBytes = token.readCertificate(containerName);
            if ((certificateBytes == null) || (certificateBytes.length == 0)) {
                Util.log(debug, "no certificate found");
            } else {
                CertificateFactory cf = CertificateFactory.getInstance("X509");
                certificate = (X509Certificate) cf.generateCertificate(
                        new ByteArrayInputStream(certificateBytes));
                if (debug != null) {
                    Util.log(debug, "certificate read successfully");
                }
            }
        } catch (TokenException e) {
            if (debug != null) {
                Util.log(debug, "error reading certificate: ");
                e.printStackTrace();
            }
        } catch (CertificateException e) {
            if (debug != null) {
                Util.log(debug, "error parsing certificate: ");
                e.printStackTrace();
            }
        }
        if (debug != null) {
            Util.log(debug, "decrypting private key");
        }
        EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(keyBytes);
        // The decrypted key is created in the same virtual slot this key store uses.
        epki.setVirtualSlotId(getVirtualSlotId());
        PrivateKeyHandleWrapper pkhw = epki.decryptWrapped(passwordBytes, containerName);
        try {
            // The certificate's subject name is set on both the PKCS#11 key object and the Java
            // key object, so the two agree.
            if (certificate != null) {
                X500Name subject = (X500Name) certificate.getSubjectDN();
                setPrivateKeySubjectSafe(pkhw.getHandle(), subject);
                pkhw.getPrivateKey().setSubject(subject);
            }
            // The entry has to exist before a chain can be attached to it, so the chain is set
            // only after it is added.
            TokenKeyStoreEntry.PrivateKeyEntry pke = addPrivateKeyEntry(alias, pkhw);
            if (certificate != null) {
                if (debug != null) {
                    Util.log(debug, "certificate exists on token so add it to pkcs11");
                }
                setCertificateChain(pke, new Certificate[]{certificate});
            }
            if (debug != null) {
                Util.log(debug, "new PrivateKeyEntry: " + pke);
            }
            return pkhw.getPrivateKey();
        } finally {
            // release() runs whether or not registering the entry or setting the chain succeeded.
            release();
        }
    }

    /**
     * No alias is treated as a certificate-only entry; every present container counts as a key
     * entry.
     */
    protected boolean isCertificateEntry(TokenKeyStoreEntryAlias alias) {
        return false;
    }

    protected boolean isKeyEntry(TokenKeyStoreEntryAlias alias) {
        try {
            return token.isContainerPresent(alias.getLabel());
        } catch (TokenException e) {
            ProviderException pe = new ProviderException(e.getMessage());
            pe.initCause(e);
            throw pe;
        }
    }

    /**
     * Writes through these base class setters are rejected. Keys and certificates reach the token
     * only through the DeviceHandler methods below.
     */
    protected void setCertificateEntry(TokenKeyStoreEntryAlias alias, X509Certificate cert)
            throws CertificateParsingException, PKCS11Exception, CertificateException {
        throw new UnsupportedOperationException();
    }

    protected void setKeyEntry(TokenKeyStoreEntryAlias tokenKeyStoreEntryAlias, byte[] key, Certificate[] chain)
            throws CertificateParsingException, PKCS11Exception, InvalidKeyException,
            IOException, NoSuchAlgorithmException, KeyStoreException {
        throw new UnsupportedOperationException();
    }

    protected void setSecretKey(TokenKeyStoreEntryAlias entryAlias, SecretKeyAbstr key)
            throws InvalidKeyException, PKCS11Exception, IOException,
            NoSuchAlgorithmException, KeyStoreException {
        throw new UnsupportedOperationException();
    }

    // DeviceHandler interface implementation

    public void addPrivateKey(TokenKeyStoreEntryAlias alias, PrivateKeyHandleWrapper pkhw, char[] password)
            throws KeyStoreException {
        // A KeyStoreException from writing is passed on unchanged. Any other exception is wrapped
        // in a KeyStoreException that keeps it as the cause.
        try {
            writeKeyToDevice(alias.getLabel(), pkhw, password);
        } catch (KeyStoreException e) {
            throw e;
        } catch (Exception e) {
            KeyStoreException kse = new KeyStoreException(e.getMessage());
            kse.initCause(e);
            throw kse;
        }
    }

    /**
     * Gives the same presence check as containsAlias, but reports token errors as a checked
     * KeyStoreException.
     */
    public boolean exists(TokenKeyStoreEntryAlias alias)
            throws KeyStoreException {
        try {
            return token.isContainerPresent(alias.getLabel());
        } catch (TokenException e) {
            KeyStoreException kse = new KeyStoreException(e.getMessage());
            kse.initCause(e);
            throw kse;
        }
    }

    /**
     * A missing container is not an error here, because deleteContainerFromDevice skips absent
     * names.
     */
    public void remove(TokenKeyStoreEntryAlias alias)
            throws KeyStoreException {
        try {
            deleteContainerFromDevice(alias.getLabel());
        } catch (TokenException e) {
            KeyStoreException kse = new KeyStoreException(e.getMessage());
            kse.initCause(e);
            throw kse;
        }
    }

    /**
     * Writes only the first certificate of the chain and drops the rest. An empty array or a first
     * element that is not an X509Certificate raises a runtime exception, which is caught and
     * wrapped as a KeyStoreException.
     */
    public void updateChain(TokenKeyStoreEntryAlias alias, Certificate[] chain, char[] password)
            throws KeyStoreException {
        try {
            writeCertificateToDevice(alias.getLabel(), (X509Certificate) chain[0], password);
        } catch (Exception e) {
            KeyStoreException kse = new KeyStoreException(e.getMessage());
            kse.initCause(e);
            throw kse;
        }
    }


    /**
     * When the write is disabled by system property, the certificate is skipped with only a debug
     * log, and the caller sees success.
     */
    private void writeCertificateToDevice(String alias, X509Certificate certificate, char[] password)
            throws CertificateEncodingException, TokenNotFoundException, ContainerNotFoundException,
            InvalidContainerPasswordException, TokenException {
        if (tokenCertificateWriteEnabled) {
            if (debug != null) {
                Util.log(debug, "writing the certificate into container");
            }
            byte[] certificateBytes = certificate.getEncoded();
            // The container password is passed as a String, so the token sees the same password
            // the key was imported with.
            token.writeCertificate(certificateBytes, alias, new String(password));
        } else {
            if (debug != null) {
                Util.log(debug, "writing the certificate into container DISABLED");
            }
        }
    }

    /**
     * Copies the key object as a token, private object labelled with the alias, optionally
     * destroys the source, and builds a key wrapper for the new handle.
     */
    protected PrivateKeyHandleWrapper copyPrivateKey(PKCS11 pkcs11, Pkcs11Session session,
                                                     PrivateKeyHandleWrapper pkhw, TokenKeyStoreEntryAlias entryAlias, boolean deleteOld)
            throws PKCS11Exception {
        // These three attributes override the source object's values in the copy, making it
        // persistent, private and labelled with the alias.
        TemplateBuilder tb = new TemplateBuilder();
        tb.append(PKCS11Constants.CKA_TOKEN, true);
        tb.append(PKCS11Constants.CKA_PRIVATE, true);
        tb.append(PKCS11Constants.CKA_LABEL, entryAlias.getLabel());
        try {
            long newHandle = pkcs11.C_CopyObject(session.getSessionId(),
                    pkhw.getHandle(), tb.toCkAttributeArray());
            // The old object is destroyed only after the copy succeeded, so a failed copy never
            // loses the key.
            if (deleteOld) {
                Pkcs11Tool.destroyObject(pkcs11, session, pkhw.getHandle());
            }
            PrivateKeyAbstr privateKey = (PrivateKeyAbstr) EncryptedPrivateKeyInfo.getPrivateKey(
                    pkcs11, session, getVirtualSlotId(), newHandle);
            return new PrivateKeyHandleWrapper(newHandle, privateKey);
        } catch (PKCS11Exception e) {
            // copying is prohibited by the token
            if (e.getErrorCode() == 26L) {
                if (debug != null) {
                    Util.log(debug, "failed to copy stored private key: PROHIBITED; so just change its label");
                }
                // When copying is refused, the existing object is relabelled in place and returned
                // as it is, so deleteOld has no effect in this case.
                Pkcs11Tool.setAttributeValue(pkcs11, session,
                        pkhw.getHandle(), PKCS11Constants.CKA_LABEL, entryAlias.getLabel());
                return pkhw;
            } else {
                throw e;
            }
        }
    }

    /**
     * Encrypts the key under 20 random bytes, replaces any container with the same name, imports
     * the key with those bytes, and confirms the import with checkContainer. A failed check raises
     * InvalidKeyException.
     */
    private void writeKeyToDevice(String alias, PrivateKeyHandleWrapper pkhw, char[] password)
            throws InvalidKeyException, TokenNotFoundException, ContainerNotFoundException,
            ContainerAlreadyExistsException, NoSuchAlgorithmException, InvalidTokenStateException,
            InvalidContainerPasswordException, InvalidPKCS8PasswordException, KeyStoreException,
            InvalidTokenLicenseException {
        // Unlike the read paths, there is no fallback here. A missing "BelPrd" generator raises
        // NoSuchAlgorithmException, which addPrivateKey wraps.
        SecureRandom sr = SecureRandom.getInstance("BelPrd");
        byte[] passwordBytes = new byte[20];
        sr.nextBytes(passwordBytes);
        EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(pkhw);
        // Encryption happens before any deletion, so a failure at this step leaves an existing
        // container with the same name untouched.
        byte[] keyBytes = epki.encrypt(passwordBytes);
        if (token.isContainerPresent(alias)) {
            if (debug != null) {
                Util.log(debug, "container with the same name found on token, deleting");
            }
            // Overwriting is implemented as delete then import, so an import that fails after this
            // point leaves no container under that name.
            deleteContainerFromDeviceInternal(alias);
        }
        if (debug != null) {
            Util.log(debug, "importing key to token");
        }
        token.importKey(alias, new String(password), keyBytes, passwordBytes, null);
        if (!token.checkContainer(alias, new String(password))) {
            throw new InvalidKeyException("key was not properly imported");
        }
    }

    /**
     * Copies any held bytes to the stream, then, when the token needs a PIN, changes it from the
     * current handler's value to the new handler's value. Both must be non-null or IOException is
     * raised; when no PIN is needed, the token is not changed at all.
     */
    private void store(OutputStream stream, CallbackHandler newHandler)
            throws IOException, NoSuchAlgorithmException, CertificateException, PKCS11Exception {
        if ((stream != null) && (loadedBytes != null)) {
            copyStream(new ByteArrayInputStream(loadedBytes), stream);
        }
        if (token.isPinRequired()) {
            try {
                // The old PIN comes from the handler set at load time, and the new one comes from
                // the handler passed to store.
                char[] oldPassword = getPassword(handler, false, true);
                if (oldPassword == null) {
                    throw new IOException("oldPassword should not be null");
                }
                char[] newPassword = getPassword(newHandler, true, false);
                if (newPassword == null) {
                    throw new IOException("newPassword should not be null");
                }
                if (debug != null) {
                    Util.log(debug, "changing keystore password");
                }
                token.changePin(new String(oldPassword), new String(newPassword));
            } catch (TokenException e) {
                IOException ioe = new IOException("internal token error");
                ioe.initCause(e);
                throw ioe;
            } catch (LoginException e) {
                IOException ioe = new IOException("login failed");
                ioe.initCause(e);
                throw ioe;
            }
        }
    }

    /**
     * Counts containers directly on the token, so the size reflects the device and not the base
     * class entries. The enumeration is closed in the finally block.
     */
    public int engineSize() {
        if (debug != null) {
            Util.log(debug, getClass().getName() + ".engineSize()");
        }
        TokenContainersEnumeration containers = token.containers();
        try {
            int size = containers.count();
            if (debug != null) {
                Util.log(debug, getClass().getName() + ".engineSize(): " + size);
            }
            return size;
        } finally {
            containers.close();
        }
    }

    /**
     * A null password gives no new handler, so store fails with IOException whenever the token
     * needs a PIN.
     */
    public void engineStore(OutputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        if (debug != null) {
            Util.log(debug, getClass().getName() + ".engineStore(store, password)");
        }
        CallbackHandler newHandler = null;
        if (password == null) {
            newHandler = null;
        } else {
            newHandler = new PasswordCallbackHandler(password);
        }
        try {
            store(stream, newHandler);
        } catch (PKCS11Exception e) {
            IOException e1 = new IOException(e.getMessage());
            e1.initCause(e);
            throw e1;
        }
    }

    /**
     * This path passes no stream, so held bytes are never copied. A protection parameter that is
     * neither a password nor a callback handler is rejected with IllegalArgumentException.
     */
    public void engineStore(KeyStore.LoadStoreParameter param)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        if (debug != null) {
            Util.log(debug, getClass().getName() + ".engineStore(" + param + ")");
        }
        CallbackHandler newHandler = null;
        KeyStore.ProtectionParameter pp = param.getProtectionParameter();
        if (pp instanceof KeyStore.PasswordProtection) {
            char[] password = ((KeyStore.PasswordProtection) pp).getPassword();
            if (password == null) {
                newHandler = null;
            } else {
                newHandler = new PasswordCallbackHandler(password);
            }
        } else if (pp instanceof KeyStore.CallbackHandlerProtection) {
            newHandler = ((KeyStore.CallbackHandlerProtection) pp).getCallbackHandler();
        } else {
            throw new IllegalArgumentException("ProtectionParameter must be either PasswordProtection or CallbackHandlerProtection");
        }
        try {
            store(null, newHandler);
        } catch (PKCS11Exception e) {
            IOException e1 = new IOException(e.getMessage());
            e1.initCause(e);
            throw e1;
        }
    }

    /**
     * read returns -1 at end of stream, which ends the loop. A zero-length read just loops again,
     * and neither stream is closed here.
     */
    private void copyStream(InputStream is, OutputStream os)
            throws IOException {
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = is.read(buffer)) >= 0) {
            os.write(buffer, 0, len);
        }
    }

    /**
     * Maps a token key type code to a Java key object bound to this key store's virtual slot. An
     * unknown code raises KeyStoreException.
     */
    protected PrivateKey createPrivateKey(long objectHandle, byte[] keyId, int keyType)
            throws PKCS11Exception, KeyStoreException {
        PrivateKey key = null;
        switch (keyType) {
            // For types 0 and 1 no key object is built, and the method returns null.
            case 0:
                break;
            case 1:
                break;
            // AvToken BIGN
            case -1911554045:
                key = new PrivateKeyBign(getVirtualSlotId(), keyId);
                break;
            // AvToken BDS
            case -1911554044:
                key = new PrivateKeyAvBds(getVirtualSlotId(), keyId);
                break;
            // AvToken BDSHASH
            case -1911554043:
                key = new PrivateKeyAvBdsHash(getVirtualSlotId(), keyId);
                break;
            // AvToken BDH
            case -1911554042:
                // The BDH key object is built only when the boolean attribute 1L of the object is
                // true; otherwise null is returned, as for types 0 and 1.
                if (Pkcs11Tool.getAttributeValueBoolean(getCryptoki(), getSession(),
                        objectHandle, 1L)) {
                    key = new PrivateKeyBdh(getVirtualSlotId(), keyId);
                }
                break;
            // AvToken BDSH2
            case -1911554040:
                key = new PrivateKeyAvCompoundBdsHash(getVirtualSlotId(), keyId);
                break;
            // AvToken BDS2
            case -1911554039:
                key = new PrivateKeyAvCompoundBds(getVirtualSlotId(), keyId);
                break;
            default:
                if (debug != null) {
                    Util.log(debug, "unknown key type!");
                }
                throw new KeyStoreException("Unknown key type.");
        }
        return key;
    }
}

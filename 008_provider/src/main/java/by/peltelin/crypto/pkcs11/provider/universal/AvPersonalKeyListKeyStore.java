/*
 * Builds a read-mostly key store from hardware devices that the user picks through a callback
 * handler. engineLoad asks the handler for device types, lists the serials each type's
 * AbstractTokenKeyStore reports, asks which devices to use and keeps that choice; on non-Windows
 * it also loads a personal store index file. Aliases are read from the chosen devices only while
 * the first engineAliases enumeration is consumed, which fills the entries list that every other
 * lookup scans. Keys and certificates are fetched on demand from the entry's provider instance,
 * and engineSetKeyEntry can write a matching certificate to the token and to the index. engineLoad
 * must run before any other call.
 */
package by.peltelin.crypto.pkcs11.provider.universal;

import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.util.NativeLibraryLoader;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * A <code>AvPersonalKeyListKeyStore</code> loads keys and certificates from the tokens
 * and smart-cards selected by the user.
 */
public class AvPersonalKeyListKeyStore extends KeyStoreSpi {

	/**
	 * Cleared by engineLoad and filled only by the lazy enumeration in engineAliases; lookups scan
	 * it in order and the first entry with an equal alias wins.
	 */
	private List<KeyEntry> entries = new ArrayList<KeyEntry>();

    /**
     * Certificate factory instance.
     */
    private CertificateFactory cf;

    /**
     * Is Win JCE Provider loaded?
     */
    private boolean win;

    /**
     * Serial-to-provider-type map in the order the devices were offered, set by askForSerials and
     * read by engineAliases.
     */
    private Map<String, AbstractTokenKeyStore.ProvType> selectedSerials;

    // only for non-Win JCE
    private PersonalStoreIndex index;
    /**
     * Handler saved by engineLoad and reused by engineSetKeyEntry to ask whether a certificate
     * should be written to the token.
     */
    private KeyListCallbackHandler klch;

	/**
	 * Null or not-yet-enumerated aliases return null before the password is checked, so a null
	 * password only fails for a known alias. The key comes from the provider instance's
	 * getPublicKey for the entry.
	 */
	@Override
	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
	    if (Util.isDebugUniversal()) {
	        Util.logUni(getClass().getName() + ".engineGetKey(" + alias + ")");
	    }

        if (alias == null) {
            return null;
        }

        KeyEntry entry = getEntry(alias);

        if (entry == null) {
            if (Util.isDebugUniversal()) {
                Util.logUni(getClass().getName() + ".engineGetKey(" + alias + "): no such alias");
            }
            return null;
        }

        if (password == null) {
            throw new IllegalArgumentException("password is null");
        }

        // now we have to get the key from the entry's provider
        Key publicKey;
        try {
            publicKey = AbstractTokenKeyStore.getInstance(entry.getProvType()).getPublicKey(entry, password);

        } catch (UnrecoverableKeyException uke) {
            // Rethrown unchanged; otherwise the generic catch below would wrap it in a second
            // UnrecoverableKeyException.
            throw uke;
        } catch (Exception e) {
            // Other failures are converted because this method may only declare these checked
            // types; initCause keeps the original, since this exception type only takes a message.
            UnrecoverableKeyException uke = new UnrecoverableKeyException(e.getMessage());
            uke.initCause(e);
            throw uke;
        }

        if (Util.isDebugUniversal()) {
            Util.logUni(getClass().getName() + ".engineGetKey(" + alias + "): " + (publicKey == null ? "not found" : publicKey.getClass().getName()));
        }

        return publicKey;
	}

	/**
	 * Returns a copy of the cached chain, or one fetched from the token; provider failures surface
	 * as ProviderException from getEntryChain.
	 */
	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
	    if (Util.isDebugUniversal()) {
	        Util.logUni(getClass().getName() + ".engineGetCertificateChain(" + alias + ")");
	    }

        if (alias == null) {
            return null;
        }

        X509Certificate[] certificateChain = getChain(alias);

        if (Util.isDebugUniversal()) {
            Util.logUni(getClass().getName() + ".engineGetCertificateChain(" + alias + "): " + (certificateChain == null ? "not found" : "found chain with " + certificateChain.length + " certificates"));
        }

        return certificateChain;
	}

	/**
	 * Gets the provider type for the given alias.
	 *
	 * @param alias The entry for which to get the provider type.
	 * @return The provider type of the specified entry or {@link AbstractTokenKeyStore.ProvType#UNKNOWN}.
	 */
    private AbstractTokenKeyStore.ProvType getProvType(String alias) {
        for (KeyEntry entry : entries) {
            if (entry.getAlias().equals(alias)) {
                return entry.getProvType();
            }
        }
        // Aliases not yet enumerated fall through to UNKNOWN, which engineIsKeyEntry rejects
        // through isKnown.
        return AbstractTokenKeyStore.ProvType.UNKNOWN;
    }

	/**
	 * Gets the entry for the given alias.
	 *
	 * @param alias The entry to return.
	 * @return The entry or <code>null</code>.
	 */
	private KeyEntry getEntry(String alias) {
		for (KeyEntry entry : entries) {
			if (entry.getAlias().equals(alias)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Gets the chain for the given alias.
	 *
	 * @param alias The chain to return.
	 * @return The chain or <code>null</code>.
	 */
	private X509Certificate[] getChain(String alias) {
		// Even a pure existence check goes through getEntryChain, so it may contact the token when
		// the chain isn't cached yet.
		for (KeyEntry entry : entries) {
			if (entry.getAlias().equals(alias)) {
				return getEntryChain(entry);
			}
		}
		return null;
	}

	/**
	 * Gets the certificate chain of the non-<code>null</code> entry.
	 *
	 * @param entry The entry of the requested chain.
	 * @return The certificate chain of the entry or <code>null</code> if no certificate could be found.
	 */
	private X509Certificate[] getEntryChain(KeyEntry entry) {
		// Lazily builds a one-certificate chain from the provider and caches it on the entry; when
		// the token has no certificate nothing is cached, so later calls ask the token again.
		X509Certificate[] chain = entry.getChain();
		if (chain == null) {
			try {
                AbstractTokenKeyStore instance = AbstractTokenKeyStore.getInstance(entry.getProvType());
                X509Certificate certificate = instance.getCertificate(entry, cf);

                if (certificate != null) {
                    // Create chain and cache it
                    chain = new X509Certificate[] {certificate};
                    entry.setChain(chain);
                }

            } catch (Exception e) {
				// Wrapped unchecked because callers such as engineGetCertificate and
				// engineContainsAlias declare no checked exceptions.
				throw new ProviderException(e.getMessage(), e);
			}
		}
		if (chain != null) {
			// Return cloned chain to guarantee that entry chain is immutable
			return chain.clone();
		}
		return null;
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
	    if (Util.isDebugUniversal()) {
	        Util.logUni(getClass().getName() + ".engineGetCertificate(" + alias + ")");
	    }

		X509Certificate[] chain = getChain(alias);
		// The first element is the entry's own certificate; a missing or empty chain maps to null.
		X509Certificate certificate = chain == null || chain.length == 0 ? null : chain[0];

        if (Util.isDebugUniversal()) {
            Util.logUni(getClass().getName() + ".engineGetCertificate(" + alias + "): " + (certificate == null ? "not found" : "found"));
        }

        return certificate;
	}

	@Override
	public Date engineGetCreationDate(String alias) {
	    if (Util.isDebugUniversal()) {
	        Util.logUni(getClass().getName() + ".engineGetCreationDate(" + alias + ")");
	    }
		// Creation dates are not tracked, so every alias, known or not, yields null.
		return null;
	}

	/**
	 * The key argument appears only in the log; the method stores chain[0] for an alias already
	 * enumerated, after proving it matches the public key read from the token. It then, on user
	 * consent, writes it to the token, saves it as a file and records it in the index. Unknown
	 * aliases return silently.
	 */
	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
	    if (Util.isDebugUniversal()) {
	        Util.logUni(getClass().getName() + ".engineSetKeyEntry(" + alias + ", " + Util.getClassName(key) + ", password, certificate chain)");
	    }

        // The index is loaded only when not on Windows, so this store cannot persist certificates
        // there.
        if (win) {
            throw new UnsupportedOperationException();
        }

        KeyEntry entry = getEntry(alias);

        if (entry == null) {
            if (Util.isDebugUniversal()) {
                Util.logUni(getClass().getName() + ".engineSetKeyEntry(" + alias + Util.getClassName(key) + ", password, certificate chain): no such alias");
            }
            return;
        }

        // Checked after the lookup, so an unknown alias with a null password still returns without
        // error.
        if (password == null) {
            throw new IllegalArgumentException("password is null");
        }

        // now we have to check provider type again and get public key
        AbstractTokenKeyStore instance;
        Key publicKey;
        // Asking the token again with the password confirms the caller can open the entry before
        // anything is changed.
        try {
            instance = AbstractTokenKeyStore.getInstance(entry.getProvType());
            publicKey = instance.getPublicKey(entry, password);

        } catch (Exception e) {
            throw new KeyStoreException(e.getMessage(), e);
        }

        // the certificate must match the key on the token
        X509Certificate certificate = (X509Certificate) chain[0];
        byte[] encoded = publicKey == null ? null : publicKey.getEncoded();

        // Compares the encoded key bytes; a token that returns no public key is treated as a
        // mismatch.
        if (publicKey == null || !Arrays.equals(encoded, certificate.getPublicKey().getEncoded())) {
            throw new KeyStoreException("Certificate public key does not correspond to the private key");
        }

        X509Certificate[] entryChain = getEntryChain(entry);

        if (Util.isDebugUniversal()) {
            Util.logUni(getClass().getName() + ".engineSetKeyEntry(): entry has chain? " + (entryChain == null ? "false" : "true"));
        }

        boolean doUpdateCert = false;
        // The user is asked only when the token has no certificate or holds a different one;
        // Certificate.equals compares encoded forms.
        boolean doAskImport = entryChain == null || !entryChain[0].equals(certificate);

        if (doAskImport) {
            if (Util.isDebugUniversal()) {
                Util.logUni(getClass().getName() + ".engineSetKeyEntry(): asking should we import cert to token");
            }
            // in token it absent, we have to ask the user
            CertToContainerConfirmCallback ctccc = new CertToContainerConfirmCallback("Store certificate into container");

            try {
                klch.handle(new Callback[]{ctccc});
            } catch (Exception e) {
                throw new KeyStoreException(e.getMessage(), e);
            }

            // Option 0 means yes; any other answer leaves the token untouched but the certificate
            // is still saved locally below.
            doUpdateCert = ctccc.getSelectedIndex() == 0;
        }

        // The token is written before the file and index, so a failure here leaves the local store
        // unchanged.
        if (doUpdateCert) {
            if (Util.isDebugUniversal()) {
                Util.logUni(getClass().getName() + ".engineSetKeyEntry(): storing certificate to token");
            }

            try {
                instance.setCertificate(entry, certificate, password);
            } catch (IOException e) {
                throw new KeyStoreException(e.getMessage(), e);
            } catch (CertificateEncodingException e) {
                throw new KeyStoreException(e.getMessage(), e);
            }
        }

        // now we store certificate in the store with Store Index
        PersonalStoreIndex.StoreEntry foundEntry = null;

        if (Util.isDebugUniversal()) {
            Util.logUni(getClass().getName() + ".engineSetKeyEntry(): looking for existing index store entry");
        }

        // An index entry matches only with the same provider type name, the same non-null device
        // serial and a label equal to alias; the first match is reused.
        for (PersonalStoreIndex.StoreEntry storeEntry : index.getEntries()) {
            String deviceSerial = storeEntry.getDeviceSerial();
            if (!storeEntry.getProviderType().equals(entry.getProvType().getName()) || deviceSerial == null || !deviceSerial.equals(entry.getDeviceSerial())) {
                continue;
            }

            if (!storeEntry.getLabel().equals(alias)) {
                continue;
            }

            foundEntry = storeEntry;
            if (Util.isDebugUniversal()) {
                Util.logUni(getClass().getName() + ".engineSetKeyEntry(): index store entry found: " + foundEntry);
            }
            break;
        }

        // The new entry exists only in the in-memory index until index.save runs at the end of the
        // try block below.
        if (foundEntry == null) {
            if (Util.isDebugUniversal()) {
                Util.logUni(getClass().getName() + ".engineSetKeyEntry(): creating new entry");
            }
            //create the entry and add it to the index file
            foundEntry = new PersonalStoreIndex.StoreEntry();
            foundEntry.setProviderType(entry.getProvType().getName());
            foundEntry.setDeviceSerial(entry.getDeviceSerial());
            foundEntry.setLabel(alias);

            index.getEntries().add(foundEntry);
        }

        if (Util.isDebugUniversal()) {
            Util.logUni(getClass().getName() + ".engineSetKeyEntry(): index store entry: " + foundEntry);
        }

        try {
            // getCertFile is read before and after setCertName, so oldFile points at the
            // previously recorded file and newFile at the one named after this certificate.
            String certName = PersonalStoreIndex.generateCertName(certificate);
            File oldFile = foundEntry.getCertFile();

            foundEntry.setCertName(certName + ".cer");
            File newFile = foundEntry.getCertFile();

            // if the old certificate name differs - removing the old file
            if (oldFile != null && oldFile.exists() && !oldFile.getAbsolutePath().equals(newFile.getAbsolutePath())) {
                if (Util.isDebugUniversal()) {
                    Util.logUni(getClass().getName() + ".engineSetKeyEntry(): deleting old cert file: " + oldFile.getAbsolutePath());
                }
                if (!oldFile.delete()) {
                    throw new IOException("Could not delete old certificate file: " + oldFile.getAbsolutePath());
                }
            }

            // Parent directories are created on first use.
            File dir = newFile.getParentFile();

            if (!dir.exists()) {
                if (Util.isDebugUniversal()) {
                    Util.logUni(getClass().getName() + ".engineSetKeyEntry(): creating directory: " + dir.getAbsolutePath());
                }
                if (!dir.mkdirs()) {
                    throw new IOException("Could not create personal store directory: " + dir.getAbsolutePath());
                }
            }

            if (Util.isDebugUniversal()) {
                Util.logUni(getClass().getName() + ".engineSetKeyEntry(): saving certificate to file: " + newFile.getAbsolutePath());
            }

            // The raw encoded form is written; the finally block closes the stream even if the
            // write fails.
            FileOutputStream fos = new FileOutputStream(newFile);
            try {
                fos.write(certificate.getEncoded());
            } finally {
                fos.close();
            }

            // we need to save index at the end of the alias addition
            index.save(PersonalStoreIndex.getIndexFile());
        } catch (Exception e) {
            // Any file or index failure becomes a KeyStoreException, even if the certificate was
            // already written to the token above.
            throw new KeyStoreException(e.getMessage(), e);
        }

        if (Util.isDebugUniversal()) {
            Util.logUni(getClass().getName() + ".engineSetKeyEntry(" + alias + "): success");
        }
	}

	/**
	 * Importing an already protected key is not supported on any platform.
	 */
	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
	    if (Util.isDebugUniversal()) {
	        Util.logUni(getClass().getName() + ".engineSetKeyEntry(" + alias + ", protected key, certificate chain)");
	    }
	    throw new UnsupportedOperationException();
	}

	/**
	 * Standalone certificate entries cannot be added.
	 */
	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
	    if (Util.isDebugUniversal()) {
	        Util.logUni(getClass().getName() + ".engineSetCertificateEntry(" + alias + ", certificate)");
	    }

		throw new UnsupportedOperationException();
	}

	/**
	 * Entries cannot be removed through this store.
	 */
	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
	    if (Util.isDebugUniversal()) {
	        Util.logUni(getClass().getName() + ".engineDeleteEntry(" + alias + ")");
	    }

		throw new UnsupportedOperationException();
	}

	/**
	 * Works in two modes. While entries is empty it walks the selected devices and records each
	 * alias as the caller reads it. Once entries holds anything it just lists those, so a later
	 * call shows only aliases that an earlier enumeration actually handed out.
	 */
	@Override
	public Enumeration<String> engineAliases() {
	    if (Util.isDebugUniversal()) {
	        Util.logUni(getClass().getName() + ".engineAliases()");
	    }

		if (entries.isEmpty()) {
        	final Iterator<String> iterator = selectedSerials.keySet().iterator();
        	return new Enumeration<String>() {
                private Enumeration<String> currentEnumeration;
                private String serial;
                private AbstractTokenKeyStore.ProvType provType;

                public boolean hasMoreElements() {
                    // The current device still has aliases left.
                    if (currentEnumeration != null && currentEnumeration.hasMoreElements()) {
                        return true;
                    }

                    if (!iterator.hasNext()) {
                        return false;
                    }

                    // Moves to the next selected device and remembers its serial and type for the
                    // entries recorded by nextElement.
                    serial = iterator.next();
                    provType = selectedSerials.get(serial);

                    try {
                        AbstractTokenKeyStore instance = AbstractTokenKeyStore.getInstance(provType);
                        currentEnumeration = instance.enumerateAliases(serial);
                        // The recursive call skips devices with no aliases; nesting depth grows
                        // with each empty device in a row.
                        return hasMoreElements();

                    } catch (Exception e) {
                        // Enumeration cannot throw checked exceptions, so provider failures are
                        // rethrown unchecked.
                        throw new ProviderException(e.getMessage(), e);
                    }
                }

                // Expects hasMoreElements to have been called first, because only it sets
                // currentEnumeration, serial and provType; each alias returned is also stored as a
                // new entry for that device.
                public String nextElement() {
                    String alias = currentEnumeration.nextElement();
                    entries.add(new KeyEntry(null, alias, provType, serial));
                    return alias;
                }
            };
        }

        // Second mode: aliases come straight from entries, in the order they were first
        // enumerated.
        final Iterator<KeyEntry> iterator = entries.iterator();
        return new Enumeration<String>() {
            public boolean hasMoreElements() {
                return iterator.hasNext();
            }
            public String nextElement() {
                return iterator.next().getAlias();
            }
        };
	}

	@Override
	public boolean engineContainsAlias(String alias) {
	    if (Util.isDebugUniversal()) {
	        Util.logUni(getClass().getName() + ".engineContainsAlias(" + alias + ")");
	    }

		// An alias counts as present only if a certificate can be found for it, so a key without a
		// certificate on the token reports false.
		boolean result = getChain(alias) != null;

		if (result) {
            if (Util.isDebugUniversal()) {
                Util.logUni(getClass().getName() + ".engineContainsAlias(" + alias + "): exists");
            }
        } else {
            if (Util.isDebugUniversal()) {
                Util.logUni(getClass().getName() + ".engineContainsAlias(" + alias + "): does not exist");
            }
        }

		return result;
	}

	@Override
	public int engineSize() {
	    if (Util.isDebugUniversal()) {
	        Util.logUni(getClass().getName() + ".engineSize()");
	    }

        int size = entries.size();

        if (Util.isDebugUniversal()) {
	        Util.logUni(getClass().getName() + ".engineSize(): " + size);
	    }

		return size;
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
	    if (Util.isDebugUniversal()) {
	        Util.logUni(getClass().getName() + ".engineIsKeyEntry(" + alias + ")");
	    }

	    if (alias == null) {
	        return false;
	    }

	    AbstractTokenKeyStore.ProvType provType = getProvType(alias);

        if (!provType.isKnown()) {
            if (Util.isDebugUniversal()) {
                Util.logUni(getClass().getName() + ".engineIsKeyEntry(" + alias + "): no such alias");
            }
            return false;
        }

        if (Util.isDebugUniversal()) {
            Util.logUni(getClass().getName() + ".engineIsKeyEntry(" + alias + "): true [provType=" + provType + "]");
        }

        return true;
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
	    if (Util.isDebugUniversal()) {
	        Util.logUni(getClass().getName() + ".engineIsCertificateEntry(" + alias + ")");
	    }

		// Uses the same test as engineContainsAlias, so an alias with a certificate reports true
		// here and in engineIsKeyEntry.
		boolean result = getChain(alias) != null;

		if (Util.isDebugUniversal()) {
			Util.logUni(getClass().getName() + ".engineIsCertificateEntry(" + alias + "): " + result);
		}

		return result;
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
	    if (Util.isDebugUniversal()) {
	        Util.logUni(getClass().getName() + ".engineGetCertificateAlias(certificate)");
	    }

		if (cert == null) {
            return null;
        }

        String certificateAlias = getCertificateAlias(cert);

        if (Util.isDebugUniversal()) {
            Util.logUni(getClass().getName() + ".engineGetCertificateAlias(certificate): " + certificateAlias);
        }

        return certificateAlias;
	}

	/**
	 * Scans entries in enumeration order, fetching each uncached chain from its token, and matches
	 * only against the leaf certificate.
	 */
	private String getCertificateAlias(Certificate cert) {
		for (KeyEntry entry : entries) {
			X509Certificate[] chain = getEntryChain(entry);
			if (chain != null && cert != null && cert.equals(chain[0])) {
				return entry.getAlias();
			}
		}
		return null;
	}

	/**
	 * Nothing is written here; engineSetKeyEntry persists its changes to the token and the index
	 * file at once.
	 */
	@Override
	public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
	    if (Util.isDebugUniversal()) {
	        Util.logUni(getClass().getName() + ".engineStore(stream, password)");
	    }
	}

	@Override
	public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
	    if (Util.isDebugUniversal()) {
            Util.logUni(getClass().getName() + ".engineLoad(stream, password)");
        }
	    // the stream and password are ignored; load with a default callback handler
		engineLoad(new KeyListLoadParameter(new KeyStore.CallbackHandlerProtection(new KeyListCallbackHandler())));
	}

	/**
	 * Requires a KeyListLoadParameter whose callback handler is a KeyListCallbackHandler. It then
	 * asks for device types, lists their serials, asks for devices and, on non-Windows, loads the
	 * index.
	 */
	@Override
	public void engineLoad(KeyStore.LoadStoreParameter param) throws IOException, NoSuchAlgorithmException, CertificateException {
	    if (Util.isDebugUniversal()) {
            Util.logUni(getClass().getName() + ".engineLoad(" + param + ")");
	    }

	    if (!(param instanceof KeyListLoadParameter)) {
	        throw new IllegalArgumentException("param must be an instance of by.peltelin.crypto.pkcs11.provider.universal.KeyListLoadParameter class");
	    }

	    KeyListLoadParameter kllp = (KeyListLoadParameter) param;
	    CallbackHandler handler = kllp.getProtectionParameter().getCallbackHandler();

	    if (!(handler instanceof KeyListCallbackHandler)) {
	        throw new IllegalArgumentException("param must be an instance of by.peltelin.crypto.pkcs11.provider.universal.KeyListLoadParameter class with an instance of by.peltelin.crypto.pkcs11.provider.universal.KeyListCallbackHandler inside");
	    }

        // Cleared before any prompt, so a failed load leaves no aliases from the previous one.
        entries.clear();

        // The X.509 factory is created once and reused across reloads.
        if (cf == null) {
            cf = CertificateFactory.getInstance("X.509");
        }

        try {
            klch = (KeyListCallbackHandler) handler;

            Set<String> selectedTypes = askForDeviceType(klch);
            Map<String, AbstractTokenKeyStore.ProvType> deviceSerials = getAvailableDevices(selectedTypes);

            // Fails before the device prompt when the chosen types report no devices, including
            // when no type was chosen.
            if (deviceSerials.isEmpty()) {
                throw new IOException("No available devices found.");
            }

            askForSerials(klch, deviceSerials);

            // now, load the personal store index (non-Win only)
            NativeLibraryLoader nll = NativeLibraryLoader.getInstance("avjceprov");
            // The platform check decides whether the personal store index is used at all.
            win = nll.isWin();

            if (!win) {
                index = new PersonalStoreIndex();
                index.load(PersonalStoreIndex.getIndexFile());
            }
        } catch (PKCS11Exception e) {
            throw new ProviderException(e.getMessage(), e);
        } catch (UnsupportedCallbackException e) {
            throw new ProviderException("Bad callback handler instance provided", e);
        }
	}

    /**
     * Offers the serials in the map's insertion order with the first one preselected, and turns
     * the returned indexes into an ordered serial-to-type map. Out-of-range indexes are rejected;
     * a repeated index just overwrites the same key.
     */
    private void askForSerials(KeyListCallbackHandler klch, Map<String, AbstractTokenKeyStore.ProvType> deviceSerials) throws IOException, UnsupportedCallbackException {
        // now ask the user which devices to use
        String[] devicesAvailable = deviceSerials.keySet().toArray(new String[deviceSerials.size()]);

        // A copy is passed, so changes the handler makes to the callback's choices do not alter
        // devicesAvailable, which the returned indexes point into.
        DeviceChoiceCallback dcc = new DeviceChoiceCallback("Please select devices to load entries from the list of available devices", devicesAvailable.clone(), 0);
        klch.handle(new Callback[]{dcc});

        // remember and use later in engineAliases()
        selectedSerials = new LinkedHashMap<String, AbstractTokenKeyStore.ProvType>();

        int[] indexes = dcc.getSelectedIndexes();
        for (int i : indexes) {
            if (i < 0 || i >= devicesAvailable.length) {
                throw new IllegalArgumentException("selected device index is out of range: " + i);
            }

            String serial = devicesAvailable[i];
            selectedSerials.put(serial, deviceSerials.get(serial));
        }
    }

    /**
     * Collects the serials of every selected type. A serial reported by two types keeps its first
     * position but maps to the type read last; for example, "S1" from A and then from B maps to B.
     */
    private Map<String, AbstractTokenKeyStore.ProvType> getAvailableDevices(Set<String> selectedTypes) throws PKCS11Exception, IOException {
        Map<String, AbstractTokenKeyStore.ProvType> deviceSerials = new LinkedHashMap<String, AbstractTokenKeyStore.ProvType>();

        for (String type : selectedTypes) {
            AbstractTokenKeyStore.ProvType provType = AbstractTokenKeyStore.ProvType.valueOfName(type);
            AbstractTokenKeyStore instance = AbstractTokenKeyStore.getInstance(provType);

            for (String serial : instance.listDeviceSerials()) {
                deviceSerials.put(serial, provType);
            }
        }
        return deviceSerials;
    }

    /**
     * Offers every supported type with the first preselected and returns the chosen names;
     * duplicates collapse, and HashSet order makes the order in which types are queried later
     * unspecified.
     */
    private Set<String> askForDeviceType(KeyListCallbackHandler klch) throws PKCS11Exception, IOException, UnsupportedCallbackException {
        String[] supportedImplNames = AbstractTokenKeyStore.getSupportedImplNames();

        // No supported types means nothing can be offered, so loading stops here.
        if (supportedImplNames.length == 0) {
            throw new IOException("No supported device types found (no jars in classpath?)");
        }

        DeviceTypeChoiceCallback dtcc = new DeviceTypeChoiceCallback("Please select device types from the list of supported devices", supportedImplNames.clone(), 0);
        klch.handle(new Callback[]{dtcc});

        Set<String> selectedTypes = new HashSet<String>();

        int[] indexes = dtcc.getSelectedIndexes();
        for (int i : indexes) {
            if (i < 0 || i >= supportedImplNames.length) {
                throw new IllegalArgumentException("selected device type index is out of range: " + i);
            }
            selectedTypes.add(supportedImplNames[i]);
        }

        return selectedTypes;
    }
}

/*
 * Imports a PKCS#7 bundle of certificates and CRLs, given on the command line, into a key store, a
 * directory storage or the per-user AvPKI folders. main builds one instance, parseArgs fills the
 * option fields, and doCommands loads the chosen key store before doImport dispatches to the
 * token, personal, storage and AvPKI import routines, which all read the same Pkcs7Storage. The
 * key store, cert store, provider and error flag are instance state shared by these steps, so
 * parseArgs must run before doCommands, and run closes the provider once the import ends. The
 * nested Handler answers device-selection callbacks while the personal key list loads, using batch
 * options or console prompts.
 */
package by.peltelin.crypto.tool;

import by.peltelin.certstore.AvCertStoreProvider;
import by.peltelin.certstore.dir.DirectoryCertStoreParameters;
import by.peltelin.crypto.pkcs11.provider.PeltelinProvider;
import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;
import by.peltelin.crypto.pkcs11.provider.ProviderFactory;
import by.peltelin.crypto.pkcs11.provider.universal.KeyListCallbackHandler;
import by.peltelin.crypto.pkcs11.provider.universal.KeyListLoadParameter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import sun.security.x509.X500Name;

public class AvSCImport {
    /**
     * Store type names are matched against -storetype ignoring case by the isStore checks below;
     * any other value is treated as a standard JCA key store type.
     */
    private static final String KEYSTORE_AVTOKEN = "AvToken";
    private static final String KEYSTORE_AVFILETOKEN = "AvFileToken";
    private static final String KEYSTORE_AVBIGN = "AvBign";
    private static final String KEYSTORE_AVHSM = "AvHSM";
    private static final String KEYSTORE_AVPERSONAL = "AvPersonal";
    /**
     * Subdirectory names that doStorageImport creates under the -outstorage directory: root CAs go
     * to trusted, intermediate CAs to certs and CRLs to crls.
     */
    private static final String CERTS_DIR_NAME = "certs";
    private static final String CRLS_DIR_NAME = "crls";
    private static final String TRUSTED_DIR_NAME = "trusted";
    /**
     * Extensions appended to the names from the CertNameGenerator when DER-encoded certificates
     * and CRLs are saved.
     */
    private static final String CERTS_EXT = ".cer";
    private static final String CRLS_EXT = ".crl";

    /**
     * Formats the validity period shown in the personal key listing as day.month.year
     * hours:minutes.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    /**
     * Provider registered while an Av key store is loaded; it is kept so that run can close it
     * after the import, whether the import succeeds or fails.
     */
    private PeltelinProvider prov;
    /**
     * Only -import sets command, and parseArgs exits when it is still null.
     */
    private String command;
    private String keyStoreLocation;
    private String storeType;
    private String storePassword;
    /**
     * keyPassword comes from -keypass and alias from -alias; the token and personal imports use
     * them, and prompts replace them when they are missing or unusable.
     */
    private String keyPassword;
    private String alias;
    /**
     * inFilePath comes from -in; outStorage comes from -outstorage or, failing that, the storage
     * system property read in doCommands.
     */
    private String inFilePath;
    private String outStorage;
    /**
     * Batch answers from -choose-device-types, -choose-devices and -choose-device; when they are
     * null, the Handler prompts on the console instead.
     */
    private String deviceTypesBatch;
    private String deviceSerialsBatch;
    private String targetDeviceBatch;
    /**
     * debug adds stack traces to errors, noPrompt trusts every root CA without asking, and verbose
     * prints per-item details.
     */
    private boolean debug;
    private boolean noPrompt;
    private boolean verbose;
    private boolean tokenImport;
    /**
     * Import modes from -token, -storage and -avpki-storage; when none is given, doCommands turns
     * on both token and storage import.
     */
    private boolean storageImport;
    private boolean storageAvPKIImport;
    /**
     * Three-state answer from -storecerttodevice: null means the user is asked in
     * Handler.isStoreCertificateToDevice.
     */
    private Boolean storeCertificateToDevice;

    /**
     * keyStore is loaded in doCommands before doImport runs; certStore is created only in
     * doStorageImport and is read by isCertificateInstalled.
     */
    private KeyStore keyStore;
    private CertStore certStore;

    /**
     * Set when a selected personal alias has no certificate; run then exits with status 1 after
     * the import has finished.
     */
    private boolean wasError = false;

    /**
     * One shared reader for the console fallback, so lines that one prompt has already buffered
     * from System.in stay available to the next prompt.
     */
    private final BufferedReader stdinReader = new BufferedReader(new InputStreamReader(System.in));

    private static final Collator collator = Collator.getInstance();
    static {
        // PRIMARY strength makes option comparison ignore letter case and accents, so -Import and
        // -IMPORT both match -import.
        collator.setStrength(Collator.PRIMARY);
    }

    /**
     * Entry point; all results and errors go to standard output, and failures end the process with
     * status 1.
     */
    public static void main(String[] args) {
        AvSCImport tool = new AvSCImport();
        tool.run(args, System.out);
    }

    /**
     * Any exception from parsing or importing is reported by its message only (with a stack trace
     * under -debug) and exits with status 1; the inner finally closes the provider before that
     * handler runs.
     */
    private void run(String[] args, PrintStream out) {
        try {
            parseArgs(args);
            try {
                doCommands(System.out);
            } finally {
                if (prov != null) {
                    prov.close();
                }
            }
        } catch (Exception e) {
            System.out.println("Error: " + e.getMessage());
            if (debug) {
                e.printStackTrace();
            }
            System.exit(1);
        }

        // Problems that did not abort the run, such as a personal alias without a certificate,
        // still make the exit status 1.
        if (wasError) {
            System.out.println("Some error occured during import process");
            System.exit(1);
        }
    }

    /*
     * Do command part.
     */
    void doCommands(PrintStream out) throws Exception {
        // needToSave marks a standard key store that must be written back to keyStoreLocation;
        // passwordChars carries the store password from loading to that save.
        boolean needToSave = false;
        char[] passwordChars = null;
        // Registers the certificate-store provider before the CertStore lookups later in the run.
        Security.addProvider(new AvCertStoreProvider());
        // With no mode flag the token import runs too (see below), so the store is loaded then.
        if (command.equals("import") && (tokenImport || !storageImport && !storageAvPKIImport)) {

            // printArgumentMissedStatement ends in usage, which exits, so a missing type never
            // reaches KeyStore.getInstance.
            if (!isArgumentValid(storeType)) {
                printArgumentMissedStatement("storetype");
            }

            System.out.println("KeyStore: " + storeType);

            // AvFileToken, AvBign and AvHSM follow the same steps: register the provider for the
            // given location, then load the store from that file with a password. A -storepass
            // shorter than 8 characters is not used, and the user is asked instead.
            if (isStoreAvFileToken()) {
                if (!isArgumentValid(keyStoreLocation)) {
                    printArgumentMissedStatement("keystore");
                }

                // Printing the absolute path shows where a relative -keystore value resolves.
                System.out.println("KeyStore location: " + new File(keyStoreLocation).getAbsolutePath());

                prov = ProviderFactory.addAvFileTokenProvider(keyStoreLocation);
                keyStore = KeyStore.getInstance(storeType);

                passwordChars = null;
                if (!isPasswordValid(storePassword == null ? null : storePassword.toCharArray())) {
                    String request = "Enter key store password: ";
                    passwordChars = promptPasswordInternal(request);
                } else {
                    passwordChars = storePassword.toCharArray();
                }
                loadKeyStore(passwordChars);
            } else if (isStoreAvToken()) {
                // AvToken is loaded without a stream, and its store password may be null here
                // because no length check applies.
                prov = ProviderFactory.addAvTokenProvider();
                keyStore = KeyStore.getInstance(storeType);
                passwordChars = storePassword == null ? null : storePassword.toCharArray();
                keyStore.load(null, passwordChars);
            } else if (isStoreAvBign()) {
                if (!isArgumentValid(keyStoreLocation)) {
                    printArgumentMissedStatement("keystore");
                }

                System.out.println("KeyStore location: " + new File(keyStoreLocation).getAbsolutePath());

                prov = ProviderFactory.addAvBignProvider(keyStoreLocation);
                keyStore = KeyStore.getInstance(storeType);

                passwordChars = null;
                if (!isPasswordValid(storePassword == null ? null : storePassword.toCharArray())) {
                    String request = "Enter key store password: ";
                    passwordChars = promptPasswordInternal(request);
                } else {
                    passwordChars = storePassword.toCharArray();
                }
                loadKeyStore(passwordChars);
            } else if (isStoreAvHSM()) {
                if (!isArgumentValid(keyStoreLocation)) {
                    printArgumentMissedStatement("keystore");
                }

                System.out.println("KeyStore location: " + new File(keyStoreLocation).getAbsolutePath());

                prov = ProviderFactory.addAvHSMProvider(keyStoreLocation);
                keyStore = KeyStore.getInstance(storeType);

                passwordChars = null;
                if (!isPasswordValid(storePassword == null ? null : storePassword.toCharArray())) {
                    String request = "Enter key store password: ";
                    passwordChars = promptPasswordInternal(request);
                } else {
                    passwordChars = storePassword.toCharArray();
                }
                loadKeyStore(passwordChars);
            } else if (isStoreAvPersonal()) {
                // AvPersonal loads the AvPersonalKeyList type instead of storeType and gets its
                // answers from the Handler callbacks rather than from a password, so device
                // selection happens during this load.
                prov = ProviderFactory.addAvUniversalProvider();
                keyStore = KeyStore.getInstance("AvPersonalKeyList");
                keyStore.load(new KeyListLoadParameter(new KeyStore.CallbackHandlerProtection(new Handler())));
            } else {
                // Any other type is a standard key store file: an existing file is loaded, a
                // missing one starts as an empty store, and either is saved after the import.
                needToSave = true;

                if (!isArgumentValid(keyStoreLocation)) {
                    printArgumentMissedStatement("keystore");
                }

                passwordChars = storePassword == null ? null : storePassword.toCharArray();

                keyStore = KeyStore.getInstance(storeType);
                if (new File(keyStoreLocation).exists()) {
                    loadKeyStore(passwordChars);
                } else {
                    keyStore.load(null, passwordChars);
                }
            }

            System.out.println();
        }

        if (command.equals("import")) {
            File inFile = null;

            // An input file is required unless the type is AvPersonal or no type was given; with
            // AvPersonal and no -in, the personal import looks up certificates in the AvOther
            // store.
            if (storeType != null && !isStoreAvPersonal()) {
                if (!isArgumentValid(inFilePath)) {
                    printArgumentMissedStatement("infile");
                }
            }

            // The path is checked before any import, so a wrong path fails before the key store is
            // changed.
            if(inFilePath != null) {
                inFile = new File(inFilePath);
                if(!inFile.exists()) {
                    throw new AvSCImportException("File " + inFilePath + " does not exist.");
                }
            }

            // No mode flag means token plus storage import; the key store was already loaded above
            // for this case.
            if (!tokenImport && !storageImport && !storageAvPKIImport) {
                tokenImport = true;
                storageImport = true;
            }

            // Storage import falls back to the by.peltelin.crypto.storage system property and
            // exits through usage if neither source gives a path.
            if (storageImport && outStorage == null) {
                outStorage = System.getProperty("by.peltelin.crypto.storage");

                if (!isArgumentValid(outStorage)) {
                    printArgumentMissedStatement("outstorage");
                }
            }

            doImport(inFile, outStorage);

            // The store password is asked for again when it is null or shorter than 8 characters,
            // and the prompt repeats until 8 or more characters are entered.
            if (needToSave) {
                if (!isPasswordValid(passwordChars)) {
                    String request = "Enter key store password: ";
                    passwordChars = promptPasswordInternal(request);
                }
                // Overwrites the key store file in place; a failed store leaves the file as it was.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                keyStore.store(bos, passwordChars);
                FileOutputStream fos = new FileOutputStream(keyStoreLocation);
                try {
                    fos.write(bos.toByteArray());
                } finally {
                    fos.close();
                }
            }

            // The success line refers to the PKCS#7 file, so it is printed only when -in was
            // given.
            if (inFile != null) {
                System.out.println("PKCS#7 imported successfully.");
            }
        } else {
            // Any command other than import prints the usage text, which exits with status 1.
            System.out.println("Unknown command: " + command);
            System.out.println();
            usage();
        }
    }

    /**
     * Reads the store from keyStoreLocation with the given password and closes the stream even
     * when loading throws, for example on a wrong password.
     */
    private void loadKeyStore(char[] passwordChars) throws IOException, GeneralSecurityException {
        FileInputStream fis = new FileInputStream(keyStoreLocation);
        try {
            keyStore.load(fis, passwordChars);
        } finally {
            fis.close();
        }
    }

    /**
     * Turns a 1-based selection such as 1,3-5 or 2+ into the matching array items, in the order
     * typed, and drops duplicates through the LinkedHashSet. Empty input, * or all returns the
     * whole array. With six items, 1,3-5 gives items 1, 3, 4 and 5; with four items, 2+ gives
     * items 2, 3 and 4. A leading sign, a number equal to zero, a space or any other character
     * throws an exception, and the callers show its message before asking again.
     */
    private String[] extractSelectedItems(String list, String[] array) throws Exception {
        if (list.length() == 0 || isAll(list)) {
            return array;
        }

        Set<String> selected = new LinkedHashSet<String>();

        // i walks the string; lastNumber is the number just read, and 0 means no number stands
        // before the current position, which is why +, - and , check it.
        int i = 0;
        int number = 0;
        int lastNumber = 0;
        while (i < list.length()) {
            char c = list.charAt(i++);
            switch (c) {
            // A plus sign adds every item after the last number, up to the end of the array.
            case '+':
                if (lastNumber == 0) {
                    throw new Exception("Selection list must start with number");
                }

                for (int a = lastNumber + 1; a <= array.length; a++) {
                    selected.add(array[a - 1]);
                }
                break;
            // A minus sign reads the digits after it as the range end and adds the items after
            // lastNumber up to that end; the start item was already added when its number was
            // read.
            case '-': {
                if (lastNumber == 0) {
                    throw new Exception("Selection list must start with number");
                }

                if (i == list.length()) {
                    throw new Exception("Unexpected end of input. Expecting range ending number");
                }

                c = list.charAt(i++);
                int range = charToNumber(c);
                if (range < 0) {
                    throw new Exception("Range ending number expected but got character '" + c + "'");
                }

                // Accumulates decimal digits; i moves past a character only when it is a digit
                // that is consumed, so the next non-digit is handled by the outer loop.
                int rangeEnd = 0;
                while (range >= 0) {
                    rangeEnd = rangeEnd * 10 + range;
                    if (i == list.length()) {
                        range = -1;
                    } else {
                        range = charToNumber(list.charAt(i));
                        if (range >= 0) {
                            i++;
                        }
                    }
                }

                // A range end that is not above its start, as in 5-3, is rejected.
                if (lastNumber > 0) {
                    if (rangeEnd > lastNumber) {
                        for (int a = lastNumber + 1; a <= rangeEnd; a++) {
                            selected.add(array[a - 1]);
                        }
                    } else {
                        throw new Exception("Range ending number must be greater than starting number");
                    }
                } else {
                    throw new Exception("Bad character input '" + c + "' at index " + (i - 1));
                }

                break;
            }
            // A comma resets lastNumber, so a following + or - needs a new number first; for
            // example, 1,-3 is rejected.
            case ',':
                if (lastNumber == 0) {
                    throw new Exception("Selection list must start with number");
                }

                lastNumber = 0;
                break;
            // Any other character starts a number; a non-digit leaves lastNumber at 0 and is
            // reported as a bad character.
            default:
                lastNumber = 0;
                number = charToNumber(c);

                while (number >= 0) {
                    lastNumber = lastNumber * 10 + number;
                    if (i == list.length()) {
                        number = -1;
                    } else {
                        number = charToNumber(list.charAt(i));
                        if (number >= 0) {
                            i++;
                        }
                    }
                }

                if (lastNumber <= 0) {
                    throw new Exception("Bad character input '" + c + "' at index " + (i - 1));
                }

                // Numbers are checked against the item count; for example, 7 with six items is
                // refused.
                if(array.length < lastNumber) {
                    throw new Exception("Invalid selection number: " + lastNumber + ". Max number: " + array.length);
                }

                selected.add(array[lastNumber - 1]);
                break;
            }
        }

        return selected.toArray(new String[selected.size()]);
    }

    /**
     * Matches * or all in any case; used both for prompt answers and for batch options.
     */
    boolean isAll(String list) {
        return "*".equals(list) || "all".equalsIgnoreCase(list);
    }

    /**
     * Returns the digit's value, or -1 for a non-digit, which ends the digit loops in
     * extractSelectedItems.
     */
    private int charToNumber(char c) throws Exception {
        if (!Character.isDigit(c)) {
            return -1;
        }

        if (c != '0') {
            return Integer.parseInt(String.valueOf(c));
        }

        return 0;
    }

    /**
     * Null or blank arguments count as missing.
     */
    private boolean isArgumentValid(String argument) {
        if (argument == null) {
            return false;
        }

        if (argument.trim().length() == 0) {
            return false;
        }

        return true;
    }

    private boolean isAliasValid(String alias) {
        return alias != null && alias.trim().length() > 0;
    }

    /**
     * Passwords under 8 characters are treated as absent, so callers prompt instead of using them;
     * the prompt enforces the same minimum.
     */
    private boolean isPasswordValid(char[] password) {
        return password != null && password.length >= 8;
    }

    /**
     * True for the five Av store types; anything else is handled as a standard key store file and
     * gets the Std name generator in storage import.
     */
    private boolean isStoreTypeSupported() {
        return isStoreAvFileToken() || isStoreAvToken() || isStoreAvBign() || isStoreAvHSM() || isStoreAvPersonal();
    }

    private boolean isStoreAvToken() {
        return KEYSTORE_AVTOKEN.equalsIgnoreCase(storeType);
    }

    private boolean isStoreAvFileToken() {
        return KEYSTORE_AVFILETOKEN.equalsIgnoreCase(storeType);
    }

    private boolean isStoreAvBign() {
        return KEYSTORE_AVBIGN.equalsIgnoreCase(storeType);
    }

    private boolean isStoreAvHSM() {
        return KEYSTORE_AVHSM.equalsIgnoreCase(storeType);
    }

    private boolean isStoreAvPersonal() {
        return KEYSTORE_AVPERSONAL.equalsIgnoreCase(storeType);
    }

    /**
     * Parses the PKCS#7 once and hands the same Pkcs7Storage to each enabled import; without an
     * input file, pkcs7 stays null and only the token or personal import runs.
     */
    private void doImport(File inFile, String outDirName) throws IOException, GeneralSecurityException {
        Pkcs7Storage pkcs7 = null;
        if(inFile != null) {
            pkcs7 = new Pkcs7Storage(inFile);
            pkcs7.initialize();
        }

        if (tokenImport) {
            if(isStoreAvPersonal()) {
                doImportPersonal(pkcs7);
            } else {
                doTokenImport(pkcs7);
            }
        }

        if(storageImport && pkcs7 != null) {
            doStorageImport(pkcs7, outDirName);
        }

        if (storageAvPKIImport && pkcs7 != null) {
            doStorageAvPKIImport(pkcs7);
        }
    }

    /**
     * Lists the personal key aliases numbered from 1, lets the user pick some (or uses -alias),
     * and rebinds each picked key to a certificate whose public key matches it. End-user
     * certificates from the PKCS#7 that were not bound to a key are written to Other/certs
     * instead.
     */
    private void doImportPersonal(Pkcs7Storage pkcs7) throws KeyStoreException, IOException, NoSuchAlgorithmException,
            UnrecoverableKeyException, InvalidAlgorithmParameterException, CertStoreException, GeneralSecurityException {
        Enumeration<String> aliases = keyStore.aliases();
        List<String> array = new ArrayList<String>();

        System.out.println("Keys available:");

        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            array.add(alias);

            X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
            // The number printed is the list size after adding, so numbering starts at 1, as
            // extractSelectedItems expects.
            System.out.print(array.size() + ": " + alias);
            if(certificate == null) {
                System.out.println(" [-]");
            } else {
                // Cast to the JDK-internal X500Name to read the common name.
                X500Name subject = (X500Name) certificate.getSubjectDN();
                System.out.println(" [Certificate CN='" + subject.getCommonName() + "' from " + sdf.format(certificate.getNotBefore()) + " to " + sdf.format(certificate.getNotAfter()) + "]");
            }
        }

        // selected stays null when the prompt is left blank, which leads to the Other storage
        // branch below.
        String[] selected = null;
        if(isAliasValid(alias)) {
            selected = new String[] { alias };
        } else {
            selected = promptAliases(array.toArray(new String[array.size()]));
        }

        if (selected != null) {
            System.out.println("Selected aliases: " + Arrays.toString(selected));

            Set<X509Certificate> importedCerts = new HashSet<X509Certificate>();
            for (String alias : selected) {
                System.out.println("Looking for certificate for alias: " + alias);

                char[] passwordChars;
                // -keypass is reused for every selected alias when it has 8 or more characters;
                // otherwise each alias gets its own prompt.
                if(!isPasswordValid(keyPassword == null ? null : keyPassword.toCharArray())) {
                    passwordChars = promptPassword(alias);
                } else {
                    passwordChars = keyPassword.toCharArray();
                }

                // The entry returned for the alias is used as a public key: it is matched against
                // certificates and written back with the chosen certificate.
                PublicKey key = (PublicKey) keyStore.getKey(alias, passwordChars);
                X509Certificate cert;
                cert = findCert(pkcs7, key);
                boolean tokenCertImport = false;
                // Falls back to the certificate already stored with the key; tokenCertImport only
                // changes the message.
                if (cert == null) {
                    cert = (X509Certificate) keyStore.getCertificate(alias);
                    tokenCertImport = cert != null;
                }
                // A missing certificate does not stop the loop; it sets wasError so that the
                // process still exits with status 1.
                if (cert == null) {
                    System.out.println("ERROR: Could not find certificate for alias: " + alias);
                    wasError = true;
                } else {
                    if(tokenCertImport) {
                        System.out.println("Certificate found on device. Importing to personal storage.");
                    } else {
                        System.out.println("Certificate found. Importing to personal storage.");
                    }

                    printEndUserCert(cert);
                    importedCerts.add(cert);
                    keyStore.setKeyEntry(alias, key, passwordChars,
                            new X509Certificate[] { cert });
                    System.out.println("Import successful.");
                    System.out.println();
                }
            }

            if(pkcs7 != null) {
                // The collection is copied first, so removeAll leaves the one held by pkcs7 as it
                // was; certificate equality compares encoded forms, so only the exact certificates
                // bound above are removed.
                Collection<?> finalUserCerts = new ArrayList<Object>(pkcs7.getFinalUserCerts());
                finalUserCerts.removeAll(importedCerts);
                if(finalUserCerts.size() > 0) {
                    System.out.println("Importing rest final users certificates to Other storage.");
                    doImportOther(finalUserCerts);
                }
            }
        } else {
            if(pkcs7 != null) {
                System.out.println("No aliases selected. Importing final user certificates into Other storage.");
                doImportOther(pkcs7.getFinalUserCerts());
            } else {
                System.out.println("No aliases selected. Skipping import to personal storage.");
            }
        }
    }

    /**
     * Prints the subject, the issuer and the serial number as hex of its two's-complement bytes.
     */
    private void printEndUserCert(X509Certificate cert) {
        StringBuffer sb = new StringBuffer();
        sb.append("End-user certificate:\r\n");
        sb.append("\tsubject: ").append(cert.getSubjectX500Principal()).append("\r\n");
        sb.append("\tissuer: ").append(cert.getIssuerX500Principal()).append("\r\n");
        sb.append("\tserial: ").append(ByteArrayUtil.toHexString(cert.getSerialNumber().toByteArray()));
        System.out.println(sb.toString());
    }

    /**
     * Without a PKCS#7, asks the AvOther cert store for certificates with this subject public key
     * and returns the first one. Otherwise it scans the PKCS#7 certificates and returns the first
     * whose encoded public key equals the key's encoding, or null if none does.
     */
    private X509Certificate findCert(Pkcs7Storage pkcs7, PublicKey key) throws InvalidAlgorithmParameterException,
        NoSuchAlgorithmException, CertStoreException {
        if(pkcs7 == null) {
            CertStore cs = CertStore.getInstance("AvOther", null);
            X509CertSelector sel = new X509CertSelector();
            sel.setSubjectPublicKey(key);
            Collection<? extends Certificate> certificates = cs.getCertificates(sel);
            if (certificates.isEmpty()) {
                return null;
            } else {
                return (X509Certificate) certificates.iterator().next();
            }
        }

        Collection<?> certs = pkcs7.getCerts();
        for (Iterator<?> iterator = certs.iterator(); iterator.hasNext();) {
            X509Certificate xcert = (X509Certificate) iterator.next();
            if(Arrays.equals(key.getEncoded(), xcert.getPublicKey().getEncoded())) {
                return xcert;
            }
        }

        return null;
    }

    /**
     * Writes each given certificate into the AvPKI Other/certs folder under an OpenSSL-style
     * generated name.
     */
    private void doImportOther(Collection<?> finalUserCerts) throws IOException, GeneralSecurityException {
        File otherDir = getAvPKIDir("Other/certs");

        for(Iterator<?> it = finalUserCerts.iterator(); it.hasNext();) {
            saveCert((X509Certificate) it.next(), otherDir, new CertNameGeneratorOpenSSL());
        }
    }

    /**
     * Root CAs are added first, then each end-user chain. With two or more end-user certificates,
     * alwaysPrompt is true, so -alias and -keypass are not reused and each certificate gets its
     * own alias and password prompt.
     */
    private void doTokenImport(Pkcs7Storage pkcs7) throws IOException, GeneralSecurityException {
        if(verbose) {
            System.out.println("Import trusted CA certificates.");
        }

        Collection<?> rootCACerts = pkcs7.getRootCACerts();
        for(Iterator<?> it = rootCACerts.iterator(); it.hasNext();) {
            importTrustedCertToken((X509Certificate) it.next());
        }

        if(verbose) {
            System.out.println("Import user certificate chains.");
        }

        Collection<?> finalUserCerts = pkcs7.getFinalUserCerts();
        int size = finalUserCerts.size();
        System.out.println(size + " end-user found to import");
        boolean alwaysPrompt = size > 1;

        for(Iterator<?> it = finalUserCerts.iterator(); it.hasNext();) {
            importCertChain((X509Certificate) it.next(), pkcs7, alwaysPrompt);
        }
    }

    /**
     * Binds one end-user certificate and its issuer chain to an existing private key entry. A
     * blank alias skips the certificate, a missing key entry aborts the whole run through the
     * exception, and an identical certificate already stored at that alias leaves the entry
     * untouched.
     */
    private void importCertChain(X509Certificate cert, Pkcs7Storage pkcs7, boolean alwaysPrompt)
        throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, IOException {
        printEndUserCert(cert);

        String alias = null;
        if (isAliasValid(this.alias) && !alwaysPrompt) {
            alias = this.alias;
        } else {
            // alwaysPrompt forces this prompt even when -alias is set.
            alias = promptAlias(cert);
        }

        if (alias == null) {
            System.out.println("Skipping certificate import");
            return;
        }

        checkPrivateKeyOnToken(alias);

        char[] passwordChars = null;
        Certificate certificate = keyStore.getCertificate(alias);
        // Certificate equality compares encodings, so re-running with the same PKCS#7 stops here
        // before any password prompt.
        if (cert.equals(certificate)) {
            System.out.println("The same end-user certificate has been already imported");
            return;
        }

        // Only AvToken and standard key stores use a key password here; the other Av types read
        // the key with a null password.
        if (isStoreAvToken() || !isStoreTypeSupported()) {
            if (isPasswordValid(keyPassword == null ? null : keyPassword.toCharArray()) && !alwaysPrompt) {
                passwordChars = keyPassword.toCharArray();
            } else {
                passwordChars = promptPassword(alias);
            }
        }

        Key key = keyStore.getKey(alias, passwordChars);

        X509Certificate[] certChain = buildCertChain(cert, pkcs7);
        // Replaces the entry's chain while keeping the same key and password.
        keyStore.setKeyEntry(alias, key, passwordChars, certChain);

        if (verbose) {
            System.out.println("Certificate chain loaded for alias: " + alias);
            for (int i = 0; i < certChain.length; i++) {
                System.out.println("\t#" + i + " certificate:");
                printCertInfo(certChain[i]);
            }
        }
    }

    /**
     * Repeats until the answer parses; a blank or null answer returns null, which means skip.
     */
    private String[] promptAliases(String[] array) throws IOException {
        String request = "Select aliases to find certificates to import into personal storage (or leave blank to skip importing): ";
        while(true) {
            String answer = prompt(request);
            if(!isAliasValid(answer)) {
                return null;
            } else {
                try {
                    return extractSelectedItems(answer, array);
                } catch (Exception e) {
                    System.out.println("ERROR: " + e.getMessage() + ". Please try again.");
                }
            }
        }
    }

    /**
     * Blank answers and end of input return null, which importCertChain treats as skip.
     */
    private String promptAlias(X509Certificate cert) throws IOException {
        String request = "Enter alias for certificate (or leave blank to skip importing): ";
        String answer = prompt(request);
        if (isAliasValid(answer)) {
            return answer;
        } else {
            return null;
        }
    }

    private char[] promptPassword(String alias) throws IOException {
        String request = "Enter password for key \"" + alias + "\": ";
        return promptPasswordInternal(request);
    }

    /**
     * End of input throws rather than looping; shorter answers are refused and asked again, by
     * recursion, until 8 or more characters arrive.
     */
    private char[] promptPasswordInternal(String request) throws IOException {
        char[] answer = promptForPassword(request);
        if (answer == null) {
            throw new IOException("End of input while reading password");
        }
        if (answer != null && answer.length >= 8) {
            return answer;
        } else {
            System.out.println("Minimum password lenght should be 8, try again");
            return promptPasswordInternal(request);
        }
    }

    /**
     * Returns the leaf followed by each issuer found in the PKCS#7, up to a self-signed
     * certificate or the first issuer the PKCS#7 lacks. For a leaf issued by CA2, with CA2 issued
     * by Root and Root self-signed, the result is [leaf, CA2, Root].
     */
    private X509Certificate[] buildCertChain(X509Certificate cert, Pkcs7Storage pkcs7) {
        // LinkedList keeps insertion order, so the array starts with the leaf.
        Collection<X509Certificate> result = new LinkedList<X509Certificate>();
        result.add(cert);

        X509Certificate nextCert = cert;
        Collection<?> certs = pkcs7.getCerts();
        // The do-while looks up the leaf's issuer before any self-signed check runs; the loop ends
        // when a found issuer is self-signed or when no issuer is found.
        do {
            nextCert = getNextCert(nextCert, certs);
            if (nextCert == null) {
                break;
            }
            result.add(nextCert);
        } while (!SCUtils.isSelfSignedCert(nextCert));

        return result.toArray(new X509Certificate[result.size()]);
    }

    /**
     * Returns the first certificate, in collection order, whose subject equals this certificate's
     * issuer; only names are compared, with no signature or key check.
     */
    private X509Certificate getNextCert(X509Certificate cert, Collection<?> certs) {
        for(Iterator<?> it = certs.iterator(); it.hasNext();) {
            X509Certificate nextCert = (X509Certificate) it.next();
            if(cert.getIssuerX500Principal().equals(nextCert.getSubjectX500Principal())) {
                return nextCert;
            }
        }
        return null;
    }

    /**
     * Fails with an AvSCImportException unless the alias exists and holds a key entry; run reports
     * the exception and exits with status 1.
     */
    private void checkPrivateKeyOnToken(String keyAlias)
        throws KeyStoreException, NoSuchAlgorithmException, CertificateException,
            IOException {
        boolean existsPrivateKey = keyStore.containsAlias(keyAlias) && keyStore.isKeyEntry(keyAlias);
        if (!existsPrivateKey) {
            throw new AvSCImportException("Failed to find any private key on token with alias: " + keyAlias + ".");
        }
    }

    /**
     * Root CAs are written to the directory without a presence check, so a file with the same
     * generated name is overwritten.
     */
    private void importTrustedCertStorage(X509Certificate cert, File trustedDir, CertNameGenerator namegen)
        throws IOException, GeneralSecurityException {
        saveCert(cert, trustedDir, namegen);
    }

    /**
     * AvToken and AvPersonal stores skip trusted CA entries; other stores add a root CA as a
     * certificate entry when it is not already present and the user trusts it.
     */
    private void importTrustedCertToken(X509Certificate cert) throws GeneralSecurityException, IOException {
        if (!isStoreAvToken() && !isStoreAvPersonal()) {
            if (icCACertAlreadyLoaded(cert)) {
                return;
            }

            String alias = SCUtils.getAlias(cert);

            if (!trustCACert(cert, alias)) {
                return;
            }

            keyStore.setCertificateEntry(alias, cert);
        }
    }

    /**
     * True when the key store already holds this certificate under some alias; in verbose mode its
     * details are printed.
     */
    private boolean icCACertAlreadyLoaded(X509Certificate cert) throws GeneralSecurityException {
        if (!isCACertificateInstalled(cert)) {
            return false;
        }

        if (verbose) {
            StringBuffer sb = new StringBuffer();
            sb.append("CA certificate: \r\n");
            sb.append("\tsubject: ").append(cert.getSubjectX500Principal()).append("\r\n");
            sb.append("\tissuer: ").append(cert.getIssuerX500Principal()).append("\r\n");
            sb.append("\tserial: ").append(ByteArrayUtil.toHexString(cert.getSerialNumber().toByteArray()) + "\r\n");
            sb.append("\tvalid from: ").append(cert.getNotBefore()).append("\r\n");
            sb.append("\tvalid till: ").append(cert.getNotAfter()).append("\r\n");
            sb.append("CA certificate already loaded.");
            System.out.println(sb.toString());
        }

        return true;
    }

    /**
     * Reads certStore, which only doStorageImport sets, so this must run after that assignment; a
     * selector for this exact certificate finds it if it is stored.
     */
    private boolean isCertificateInstalled(X509Certificate cert) throws GeneralSecurityException {
        X509CertSelector selector = new X509CertSelector();
        selector.setCertificate(cert);

        Collection<?> certificates = certStore.getCertificates(selector);
        return !certificates.isEmpty();
    }

    /**
     * getCertificateAlias returns the alias of a matching entry, or null when the store has none.
     */
    private boolean isCACertificateInstalled(X509Certificate cert) throws KeyStoreException {
        String alias = keyStore.getCertificateAlias(cert);
        return alias != null;
    }

    private void printCertInfo(X509Certificate cert) throws CertificateParsingException {
        StringBuffer sb = new StringBuffer();
        sb.append("\t\tsubject: ").append(cert.getSubjectX500Principal()).append("\r\n");
        sb.append("\t\tissuer: ").append(cert.getIssuerX500Principal()).append("\r\n");
        sb.append("\t\tserial: ").append(ByteArrayUtil.toHexString(cert.getSerialNumber().toByteArray()) + "\r\n");
        System.out.println(sb.toString());
    }

    private void printSavedCertInfo(X509Certificate cert, String outFile) {
        StringBuffer sb = new StringBuffer();
        sb.append("Certificate:\r\n");
        sb.append("\tsubject: ").append(cert.getSubjectX500Principal()).append("\r\n");
        sb.append("\tissuer: ").append(cert.getIssuerX500Principal()).append("\r\n");
        sb.append("\tserial: ").append(ByteArrayUtil.toHexString(cert.getSerialNumber().toByteArray())).append("\r\n");
        sb.append("Saved to: ").append(outFile).append("\r\n");
        System.out.println(sb.toString());
    }

    private void printSavedCRLInfo(X509CRL crl, String outFile) {
        StringBuffer sb = new StringBuffer();
        sb.append("CRL:\r\n");
        sb.append("\tissuer: ").append(crl.getIssuerX500Principal()).append("\r\n");
        sb.append("\tvalid from: ").append(crl.getThisUpdate()).append("\r\n");
        sb.append("\tvalid till: ").append(crl.getNextUpdate()).append("\r\n");
        sb.append("Saved to: ").append(outFile).append("\r\n");
        System.out.println(sb.toString());
    }

    /**
     * -noprompt trusts every root CA without asking; otherwise the certificate details are shown,
     * and the answer decides.
     */
    private boolean trustCACert(X509Certificate cert, String alias) throws IOException {
        if(noPrompt) {
            return true;
        }

        StringBuffer sb = new StringBuffer();
        sb.append("CA certificate will be imported with alias: ").append(alias);
        sb.append("CA certificate: \r\n");
        sb.append("\tsubject: ").append(cert.getSubjectX500Principal()).append("\r\n");
        sb.append("\tissuer: ").append(cert.getIssuerX500Principal()).append("\r\n");
        sb.append("\tserial: ").append(ByteArrayUtil.toHexString(cert.getSerialNumber().toByteArray())).append("\r\n");
        sb.append("\tvalid from: ").append(cert.getNotBefore()).append("\r\n");
        sb.append("\tvalid till: ").append(cert.getNotAfter()).append("\r\n");
        sb.append("Trust this CA? [no]:");
        String request = sb.toString();

        return promptTrustCACert(request);
    }

    /**
     * A blank answer, end of input or no declines; only yes accepts, in any case, and anything
     * else, even y, asks again.
     */
    private boolean promptTrustCACert(String request) throws IOException {
        String answer = prompt(request);

        if (answer == null || answer.trim().length() == 0 || answer.equalsIgnoreCase("no")) {
            return false;
        } else if (answer.equalsIgnoreCase("yes")) {
            return true;
        } else {
            System.out.println("Wrong answer, try again");
            return promptTrustCACert(request);
        }
    }

    //Trying to get char[] pass from java.io.Console
    private char[] promptForPassword(String request) throws IOException {
        // Looks up System.console and Console.readPassword by reflection. When no console exists
        // or any reflective step fails, the request is printed and a visible line is read from the
        // shared reader, which gives null at end of input.
        Object console = null;
        try {
            Method consoleMethod = System.class.getDeclaredMethod("console", (Class[]) null);
            if (consoleMethod != null) {
                console = consoleMethod.invoke(null, (Object[]) null);
            }

            if (console != null) {
                Method readPasswordMethod = console.getClass().getDeclaredMethod("readPassword", new Class[] { String.class, Object[].class });
                if (readPasswordMethod != null) {
                    // The request is passed as the format string, together with a null argument
                    // array.
                    return (char[]) (char[]) readPasswordMethod.invoke(console, new Object[] { request, null });
                }
            }
        } catch (Exception e) {
        }

        System.out.print(request);
        BufferedReader bufferedReader = null;
        bufferedReader = stdinReader;

        String line = bufferedReader.readLine();
        return line == null ? null : line.toCharArray() ;
        }

    //Trying to get String from java.io.Console
    private String prompt(String request) throws IOException {
        // Uses the same console-then-reader fallback as promptForPassword, but with readLine;
        // returns null at end of input.
        Object console = null;
        try {
            Method consoleMethod = System.class.getDeclaredMethod("console", (Class[]) null);

            if (consoleMethod != null) {
                console = consoleMethod.invoke(null, (Object[]) null);
            }

            if (console != null) {
                Method readPasswordMethod = console.getClass().getDeclaredMethod("readLine", new Class[] { String.class, Object[].class });
                if (readPasswordMethod != null) {
                    return (String) readPasswordMethod.invoke(console, new Object[] { request, null });
                }
            }
        } catch (Exception e) {
        }

        System.out.print(request);
        BufferedReader bufferedReader = null;
        bufferedReader = stdinReader;
        return bufferedReader.readLine();
    }

    /**
     * Creates the storage root (only its last level, since mkdir needs the parent to exist) and
     * its three subdirectories, opens an AvDir cert store over it, then writes the root CAs, the
     * intermediate CAs not already in that store, and the CRLs.
     */
    private void doStorageImport(Pkcs7Storage pkcs7, String outDirName)
        throws IOException, GeneralSecurityException {
        File outDir = makeDir(outDirName);

        File trustedDir = makeDir(outDir, TRUSTED_DIR_NAME);
        File certsDir = makeDir(outDir, CERTS_DIR_NAME);
        File crlsDir = makeDir(outDir, CRLS_DIR_NAME);

        // Must be set before importIntermediateCerts, which checks presence through
        // isCertificateInstalled.
        certStore = CertStore.getInstance("AvDir", new DirectoryCertStoreParameters(outStorage));

        if(verbose) {
            System.out.println("Import trusted CA certificates.");
        }

        // Av key store types get Bel file names and other types get Std names; the generator
        // decides the file name of every certificate and CRL saved here.
        CertNameGenerator namegen = isStoreTypeSupported() ? new CertNameGeneratorBel() : new CertNameGeneratorStd();
        Collection<?> rootCACerts = pkcs7.getRootCACerts();
        for (Iterator<?> it = rootCACerts.iterator(); it.hasNext();) {
            importTrustedCertStorage((X509Certificate) it.next(), trustedDir, namegen);
        }

        if(verbose) {
            System.out.println("Import intermediate CA certificates and CRLs.");
        }

        importIntermediateCerts(pkcs7.getNonRootCACerts(), certsDir, namegen);
        importCRLs(pkcs7.getCrls(), crlsDir, namegen);
    }

    /**
     * Writes into the AvPKI folders: root CAs to Root/certs, other CA certificates to CA/certs and
     * CRLs to CA/crls, all with OpenSSL-style names and without a presence check.
     */
    private void doStorageAvPKIImport(Pkcs7Storage pkcs7) throws IOException, GeneralSecurityException {
        File trustedDir = getAvPKIDir("Root/certs");
        File certsDir = getAvPKIDir("CA/certs");
        File crlsDir = getAvPKIDir("CA/crls");

        if(verbose) {
            System.out.println("Import trusted CA certificates.");
        }

        CertNameGeneratorOpenSSL namegen = new CertNameGeneratorOpenSSL();
        Collection<?> rootCACerts = pkcs7.getRootCACerts();
        Collection<?> crls = pkcs7.getCrls();

        for(Iterator<?> it = rootCACerts.iterator(); it.hasNext();) {
            importTrustedCertStorage((X509Certificate) it.next(), trustedDir, namegen);
        }

        Collection<?> nonRootCACerts = pkcs7.getNonRootCACerts();
        for(Iterator<?> it = nonRootCACerts.iterator(); it.hasNext();) {
            saveCert((X509Certificate) it.next(), certsDir, namegen);
        }

        importCRLs(crls, crlsDir, namegen);
    }

    /**
     * Delegates to the universal provider's Utils to resolve the given subpath of the AvPKI
     * folders.
     */
    static File getAvPKIDir(String dir) {
        return by.peltelin.crypto.pkcs11.provider.universal.Utils.getAvPKIDir(dir);
    }

    private void importCRLs(Collection<?> crls, File crlsDir, CertNameGenerator namegen)
            throws GeneralSecurityException, IOException {
        for(Iterator<?> it = crls.iterator(); it.hasNext();) {
            saveCRL((X509CRL) it.next(), crlsDir, namegen);
        }
    }

    /**
     * Writes the DER encoding to the generated name plus .crl, replacing any file with that name,
     * and closes the stream even if the write fails.
     */
    private void saveCRL(X509CRL crl, File crlsDir, CertNameGenerator namegen) throws IOException, GeneralSecurityException {
        String newCRLFileName = namegen.generateCRLName(crl);

        File newCRLFile = new File(crlsDir, newCRLFileName + CRLS_EXT);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(newCRLFile);
            fos.write(crl.getEncoded());
        } finally {
            if (fos != null) {
                fos.close();
            }
        }

        if(verbose) {
            printSavedCRLInfo(crl, newCRLFile.getAbsolutePath());
        }
    }

    /**
     * Skips CA certificates that the AvDir store already holds, reporting them in verbose mode,
     * and saves the rest.
     */
    private void importIntermediateCerts(Collection<?> certs, File outDir, CertNameGenerator namegen)
            throws IOException, GeneralSecurityException {

        for(Iterator<?> it = certs.iterator(); it.hasNext();) {
            X509Certificate cert = (X509Certificate) it.next();

            if (isCertificateInstalled(cert)) {
                if(verbose) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Certificate:\r\n");
                    sb.append("\tsubject: ").append(cert.getSubjectX500Principal() + "\r\n");
                    sb.append("\tissuer: ").append(cert.getIssuerX500Principal() + "\r\n");
                    sb.append("\tserial: " + ByteArrayUtil.toHexString(cert.getSerialNumber().toByteArray())).append("\r\n");
                    sb.append("Already exists in store");
                    System.out.println(sb.toString());
                }
                continue;
            }

            saveCert(cert, outDir, namegen);
        }
    }

    /**
     * Writes the DER encoding to the generated name plus .cer in the directory; an existing file
     * with that name is replaced.
     */
    private void saveCert(X509Certificate cert, File certsDir, CertNameGenerator namegen)
        throws IOException, GeneralSecurityException {

        String newCertFileName = namegen.generateCertName(cert);
        File newCertFile = new File(certsDir, newCertFileName + CERTS_EXT);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(newCertFile);
            fos.write(cert.getEncoded());
        } finally {
            if (fos != null) {
                fos.close();
            }
        }

        if(verbose) {
            printSavedCertInfo(cert, newCertFile.getAbsolutePath());
        }
    }

    /**
     * mkdir creates only the last path level, and its result is not used; success is judged by
     * existence afterwards, so a directory that already exists is accepted.
     */
    private static File makeDir(String dir) {
        File result = new File(dir);
        result.mkdir();
        if (!result.exists()) {
            throw new AvSCImportException("Failed to create directory: " + result + ".");
        }
        return result;
    }

    /**
     * mkdirs also creates missing parents; existence afterwards decides success.
     */
    private static File makeDir(File dir, String subDir) {
        File result  = new File(dir, subDir);
        result.mkdirs();
        if (!result.exists()) {
            throw new AvSCImportException("Failed to create directory: " + result + ".");
        }
        return result;
    }

    /**
     * Never returns, because usage ends the process with status 1.
     */
    private void printArgumentMissedStatement(String argumentName) {
        System.out.println("Error: -" + argumentName + " argument missed.");
        System.out.println();
        usage();
    }

    /**
     * Prints the help text and exits with status 1, including when -help is given.
     */
    private void usage() {
        PrintStream out = System.out;
        out.println("Usage:");
        out.println();
        out.println("AvSCImport COMMAND [ARGS]");
        out.println();
        out.println("Commands:");
        out.println("\t-import");
        out.println("\t-help");
        out.println();

        out.println("Supported key store types:");
        out.println("\tAvPersonal (keystore NOT required, storepass NOT required, keypass REQUIRED)");
        out.println("\tAvToken (keystore NOT required, storepass NOT required, keypass REQUIRED)");
        out.println("\tAvBign (keystore REQUIRED, storepass REQUIRED, keypass NOT required)");
        out.println("\tAvHSM (keystore REQUIRED, storepass REQUIRED, keypass NOT required)");
        out.println("\t<any other/standard keystore type, e.g. JKS, PKCS12>");
        out.println();

        out.println("-import args:");
        out.println("\t-keystore <keystore> - key store location (see supported types)");
        out.println("\t-storetype <type> - key store type (see supported types)");
        out.println("\t-storepass <password> - store password");
        out.println("\t\tIf no store password argument passed it will be prompted (depends on key store type)");
        out.println("\t-alias <alias> - alias for key");
        out.println("\t\tIf no argument passed or if there are more than one end-user certificate in a chain it will be prompted");
        out.println("\t\tTo skip importing certain certificate leave blank when prompted");
        out.println("\t\tUsed only if -token argument specified");
        out.println("\t-keypass <password> - password for key");
        out.println("\t\tIf no argument passed or if there are more than one end-user certificate in chain it will be prompted (depends on key store type)");
        out.println("\t\tUsed only if -token argument specified");
        out.println("\t-in <p7b file> - certificate chain in P7B format (optional for " + KEYSTORE_AVPERSONAL + " store type)");
        out.println("\t-outstorage <storage path> - path to storage directory");
        out.println("\t\tIf no argument passed system property \"by.peltelin.crypto.storage\" value is used (not used for -avpki-storage)");
        out.println("\t[-choose-device-types <types list>] - do not prompt for device type selection and use specified comma-separated <types list> instead ('*' or 'all' to use all supported types)");
        out.println("\t[-choose-devices <serial numbers list>] - do not prompt for for device serial numbers selection and use specified comma-separated <serial numbers list> instead ('*' or 'all' to use all available devices)");
        out.println("\t[-choose-device <serial number>] - do not prompt for device serial number selection and use the specified one instead");
        out.println("\t[-storecerttodevice <true|false>] - do not prompt \"Store certificate into container\" question and use the specified answer");
        out.println("\t[-token] - import personal certificate");
        out.println("\t[-storage] - import issuer certificates and crls to <storage path>");
        out.println("\t[-avpki-storage] - import certificates and crls to ${USER_HOME}/.avpki");
        out.println("\t[-noprompt] - do not prompt \"Trust this CA?\" question. Always trust imported root CA certificate");
        out.println("\t[-v] - turn verbosity on");
        out.println("\t[-debug] - turn debug info on");
        System.exit(1);
    }

    /**
     * Reads options until the first argument that does not start with a dash; any leftover
     * argument or a missing -import prints usage and exits. Options that take a value exit through
     * usage when the value is missing, and a repeated option overwrites the earlier value.
     */
    void parseArgs(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("Empty arguments");
            usage();
        }

        String flags;

        int i = 0;
        // The loop index is shared with the value options, which advance i past their value.
        for (i = 0; i < args.length && args[i].startsWith("-"); i++) {
            flags = args[i];

            // Collator equality with PRIMARY strength ignores case, so -Token and -TOKEN are
            // accepted.
            if (collator.compare(flags, "-import") == 0) {
                command = "import";
            } else if (collator.compare(flags, "-help") == 0) {
                usage();
                return;
            } else if (collator.compare(flags, "-keystore") == 0) {
                i++;
                if (i == args.length) {
                    usage();
                }
                keyStoreLocation = args[i];
            } else if (collator.compare(flags, "-storepass") == 0) {
                i++;
                if (i == args.length) {
                    usage();
                }
                storePassword = args[i];
            } else if (collator.compare(flags, "-storetype") == 0) {
                i++;
                if (i == args.length) {
                    usage();
                }
                storeType = args[i];
            } else if (collator.compare(flags, "-in") == 0) {
                i++;
                if (i == args.length) {
                    usage();
                }
                inFilePath = args[i];
            } else if (collator.compare(flags, "-outstorage") == 0) {
                i++;
                if (i == args.length) {
                    usage();
                }
                outStorage = args[i];
            } else if (collator.compare(flags, "-keypass") == 0) {
                i++;
                if (i == args.length) {
                    usage();
                }
                keyPassword = args[i];
            } else if (collator.compare(flags, "-alias") == 0) {
                i++;
                if (i == args.length) {
                    usage();
                }
                alias = args[i];
            } else if (collator.compare(flags, "-choose-device-types") == 0) {
                i++;
                if (i == args.length) {
                    usage();
                }
                deviceTypesBatch = args[i];
            } else if (collator.compare(flags, "-choose-devices") == 0) {
                i++;
                if (i == args.length) {
                    usage();
                }
                deviceSerialsBatch = args[i];
            } else if (collator.compare(flags, "-choose-device") == 0) {
                i++;
                if (i == args.length) {
                    usage();
                }
                targetDeviceBatch = args[i];
            } else if (collator.compare(flags, "-storecerttodevice") == 0) {
                i++;
                if (i == args.length) {
                    usage();
                }
                // Boolean.valueOf gives true only for the word true, in any case; any other word
                // means false.
                storeCertificateToDevice = Boolean.valueOf(args[i]);
            } else if (collator.compare(flags, "-token") == 0) {
                tokenImport = true;
            } else if (collator.compare(flags, "-storage") == 0) {
                storageImport = true;
            } else if (collator.compare(flags, "-avpki-storage") == 0) {
                storageAvPKIImport = true;
            } else if (collator.compare(flags, "-noprompt") == 0) {
                noPrompt = true;
            } else if (collator.compare(flags, "-v") == 0) {
                verbose = true;
            } else if (collator.compare(flags, "-debug") == 0) {
                debug = true;
            } else {
                System.out.println("Illegal option:  " + flags);
                usage();
            }
        }

        // i < args.length means a non-option argument stopped the loop.
        if (i < args.length || command == null) {
            System.out.println("Error: invalid arguments");
            usage();
        }
    }

    /**
     * Case-insensitive membership test that skips null entries; items are not trimmed, so a batch
     * entry with a leading space does not match.
     */
    private boolean isItemInList(String item, String... arr) {
        for(String a : arr) {
            if(a != null && a.equalsIgnoreCase(item)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Callback handler for the AvPersonalKeyList load in doCommands; each method takes its answer
     * from the matching batch option when one is set, otherwise from the console. Input errors are
     * rethrown as RuntimeException to leave the callback.
     */
    private final class Handler extends KeyListCallbackHandler {
        protected String[] chooseDeviceTypes(String prompt, String[] supportedTypes) {
            try {
                // With a single supported type, that type is used directly; a batch list then only
                // has to name it or be all, otherwise the load fails.
                if(supportedTypes.length == 1) {
                    if(deviceTypesBatch != null) {
                        String[] types = deviceTypesBatch.split(",");
                        if(!isItemInList(supportedTypes[0], types) && !isAll(deviceTypesBatch)) {
                            throw new RuntimeException("There are no any supported device types from specified list " + Arrays.toString(types) + ". The only supported types are: " + Arrays.toString(supportedTypes));
                        }
                    }
                    System.out.println("Device types selected: " + Arrays.toString(supportedTypes));
                    return supportedTypes;
                }

                System.out.println("Supported types:");
                int i = 0;
                for (String type : supportedTypes) {
                    System.out.println((++i) + ". " + type);
                }

                String[] selected = null;

                // Interactive selection uses the numbered list above; an empty answer selects all,
                // as the [all] hint says.
                if(deviceTypesBatch == null) {
                    while(true) {
                        String list = prompt(prompt + " [all]: ").trim();
                        try {
                            selected = extractSelectedItems(list, supportedTypes);
                            break;
                        } catch (Exception e) {
                            System.out.println("ERROR: " + e.getMessage() + ". Please try again.");
                        }
                    }
                } else if (isAll(deviceTypesBatch)) {
                    // all in the batch option selects every supported type without prompting.
                    selected = supportedTypes;
                } else {
                    // A batch list keeps the named types that are supported, in batch order and
                    // with the batch spelling; unknown names are dropped without a message.
                    String[] types = deviceTypesBatch.split(",");
                    Set<String> inlist = new LinkedHashSet<String>();
                    for(String type : types) {
                        if(isItemInList(type, supportedTypes)) {
                            inlist.add(type);
                        }
                    }

                    selected = inlist.toArray(new String[inlist.size()]);
                }

                // An empty result fails the load instead of going on with no types.
                if(selected.length == 0) {
                    throw new RuntimeException("No device types selected or selected type is not supported.");
                }

                System.out.println("Device types selected: " + Arrays.toString(selected));
                return selected;
            } catch (IOException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }

        /**
         * Applies the same rules as chooseDeviceTypes to device serial numbers: auto-pick of a
         * single device, numbered prompt, all, or a filtered batch list.
         */
        protected String[] chooseDevices(String prompt, String[] availableDevices) {
            try {
                if(availableDevices.length == 1) {
                    if(deviceSerialsBatch != null) {
                        String[] serials = deviceSerialsBatch.split(",");
                        if(!isItemInList(availableDevices[0], serials) && !isAll(deviceSerialsBatch)) {
                            throw new RuntimeException("There are no any devices present from specified list " + Arrays.toString(serials) + ". Please insert device and try again");
                        }
                    }
                    System.out.println("Devices selected: " + Arrays.toString(availableDevices));
                    return availableDevices;
                }

                System.out.println("Available devices:");
                int i = 0;
                for (String device : availableDevices) {
                    System.out.println((++i) + ". " + device);
                }

                String[] selected = null;

                if(deviceSerialsBatch == null) {
                    while(true) {
                        String list = prompt(prompt + " [all]: ").trim();
                        try {
                            selected = extractSelectedItems(list, availableDevices);
                            break;
                        } catch (Exception e) {
                            System.out.println("ERROR: " + e.getMessage() + ". Please try again.");
                        }
                    }
                } else if (isAll(deviceSerialsBatch)) {
                    selected = availableDevices;
                } else {
                    String[] serials = deviceSerialsBatch.split(",");
                    Set<String> inlist = new LinkedHashSet<String>();
                    for(String serial : serials) {
                        if(isItemInList(serial, availableDevices)) {
                            inlist.add(serial);
                        }
                    }

                    selected = inlist.toArray(new String[inlist.size()]);
                }

                if(selected.length == 0) {
                    throw new RuntimeException("No devices selected or selected device is not present.");
                }

                System.out.println("Devices selected: " + Arrays.toString(selected));
                return selected;
            } catch (IOException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }

        /**
         * Picks a single device: with -choose-device, that serial must be present or null is
         * returned; otherwise the user types a list number.
         */
        protected String chooseDevice(String prompt, String[] availableDevices) {
            System.out.println("Available devices:");
            int i = 0;
            for (String device : availableDevices) {
                System.out.println((++i) + ". " + device);
            }

            // Loops until a valid number is given; non-numbers and numbers out of range print the
            // exception message and ask again, and end of input returns null.
            while(true) {
                try {
                    String selected;
                    if(targetDeviceBatch == null) {
                        String ret = prompt(prompt + ":");
                        if(ret == null) {
                            return null;
                        }
                        ret = ret.trim();
                        // Integer.parseInt throws on non-numeric input, which the catch below
                        // turns into a new attempt.
                        int number = Integer.parseInt(ret);
                        if(number > availableDevices.length) {
                            throw new Exception("Invalid selection number: " + number + ". Max number: " + availableDevices.length);
                        }

                        // the list above is numbered from 1
                        selected = availableDevices[number - 1];
                    } else {
                        if(isItemInList(targetDeviceBatch, availableDevices)) {
                            selected = targetDeviceBatch;
                        } else {
                            System.out.println("ERROR: choosen device " + targetDeviceBatch + " is not present. Please insert device and try again");
                            return null;
                        }
                    }

                    System.out.println("Device selected: " + selected);
                    return selected;
                } catch (Exception e) {
                    System.out.println("ERROR: " + e.getMessage() + ". Please try again.");
                }
            }
        }

        /**
         * A preset -storecerttodevice answer wins. Otherwise a blank answer or end of input means
         * no, and only the first letter counts, so yes means y and nope means n; any other letter
         * asks again.
         */
        protected boolean isStoreCertificateToDevice(String prompt) {
            if(storeCertificateToDevice != null) {
                return storeCertificateToDevice;
            }

            while(true) {
                try {
                    String ret = prompt(prompt + " [y/N]:");
                    if(ret == null) {
                        return false;
                    }
                    ret = ret.trim();
                    if(ret.length() == 0) {
                        return false;
                    }

                    char c = Character.toLowerCase(ret.charAt(0));
                    if(c == 'y' || c == 'n') {
                        return c == 'y';
                    }

                    throw new Exception("Invalid input");
                } catch (Exception e) {
                    System.out.println("ERROR: " + e.getMessage() + ". Please try again.");
                }
            }
        }
    }
}

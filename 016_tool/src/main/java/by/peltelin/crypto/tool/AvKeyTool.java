/*
 * Command-line tool that opens a keystore, runs one command on it and, for store types outside the
 * four named ones, writes the store back to its file. parseArgs fills the option fields.
 * doCommands then loads keyStore according to storeType and dispatches to one of the do* methods,
 * which all work on that shared keyStore. The certreq and selfcert commands read a template file
 * through TemplateParser, generate a key pair, build a self-signed certificate and store the
 * private key with it, then write a request or certificate file. A missing or invalid argument
 * ends the process through usage(), which exits with code 1.
 */
package by.peltelin.crypto.tool;

import by.peltelin.crypto.pkcs.pkcs10.PKCS10;
import by.peltelin.crypto.pkcs.pkcs10.PKCS10TBS;
import by.peltelin.crypto.pkcs.pkcs9.PKCS9Attributes;
import by.peltelin.crypto.pkcs11.provider.Enumerator;
import by.peltelin.crypto.pkcs11.provider.ProviderFactory;
import by.peltelin.crypto.provider.KeyPairGenParameterImpl;
import by.peltelin.crypto.provider.Pkcs11SlotIntf;
import by.peltelin.crypto.util.ByteArrayUtil;
import by.peltelin.crypto.utils.PKIUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;

import sun.security.util.ObjectIdentifier;
import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateExtensions;
import sun.security.x509.CertificateIssuerName;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateSubjectName;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.KeyIdentifier;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

/**
 * Each instance serves one invocation: parseArgs sets the option fields, and doCommands and the
 * command methods read them and change some of them (newKey, hashAlg, paramsOid,
 * genVirtualSlotId).
 */
public class AvKeyTool {

	/**
	 * isStore* compares these store type names ignoring case. Any other type name takes the
	 * generic branch of doCommands, which loads from and saves to a file.
	 */
	private final static String KEYSTORE_AVTOKEN = "AvToken";
	private final static String KEYSTORE_AVFILETOKEN = "AvFileToken";
	private final static String KEYSTORE_AVBIGN = "AvBign";
	private final static String KEYSTORE_AVHSM = "AvHSM";
	
	/**
	 * When no -out is given, the output file is named after the alias with one of these suffixes.
	 */
	private final static String CER_EXT = ".cer";
	private final static String REQ_EXT = ".req";

	/**
	 * certreq always uses this value; selfcert replaces it with -days when that option is present.
	 */
	private int DEFAULT_VALIDITY_PERIOD = 365;

	/**
	 * Set by -debug. It makes run print stack traces and makes doCommands echo the chosen
	 * algorithms.
	 */
	private boolean debug = false;

	/**
	 * Holds the last command flag seen; parseArgs rejects a null value.
	 */
	private String command;

	private String keyStoreLocation;

	private String storeType;
	private String storeSerial;
	private String storePassword;

	private String keyPassword;
	private String alias;

	/**
	 * Passed to KeyPairGenerator.initialize(int) only when no parameter set OID is given; without
	 * -keylen the value 1 is passed as it is.
	 */
	private int keyLen = 1;
	private String newKey;
	private String hashAlg;
	private String paramsOid;
	/**
	 * Kept as text and parsed only by the selfcert branch; a non-numeric value throws
	 * NumberFormatException, which run reports.
	 */
	private String daysValid;
	private String outFile;
	private String outDir;

	private String config;
	private String inFile;

	/**
	 * Assigned by doCommands before any command method runs; every do* method reads it.
	 */
	private KeyStore keyStore;

	/**
	 * Created lazily by stdin() and reused, so text buffered while reading one answer is still
	 * there for the next prompt.
	 */
	private BufferedReader stdinReader;

	/**
	 * Zero means no virtual slot. Only -vsi in the KEYSTORE_AVBIGN branch sets it, and
	 * generateKeyPair passes it on only to generators that implement Pkcs11SlotIntf.
	 */
	private long genVirtualSlotId = 0;
	private String vsi;

	/**
	 * Static and shared by every parseArgs call; configured once by the static block.
	 */
	private final static Collator collator;

	static {
		/* options are compared ignoring case and accents */
		collator = Collator.getInstance();
		collator.setStrength(Collator.PRIMARY);
	}

	public static void main(String[] args) {
		// All work happens in run; main only supplies the instance and the stream.
		AvKeyTool avKeyTool = new AvKeyTool();
		PrintStream out = System.out;
		avKeyTool.run(args, out);
	}

	/**
	 * Parses the arguments and executes the specified command. Messages are
	 * printed to System.out; on error the message is printed and the process
	 * exits with code 1.
	 * 
	 * @param args
	 *            an array of options and arguments for the command.
	 * @param out
	 *            the output print stream.
	 */
	public void run(String[] args, PrintStream out) {

		// Any exception from parsing or from a command becomes a single "Error:" line and exit
		// code 1. usage() exits with the same code by itself.
		try {
			parseArgs(args);
			doCommands(System.out);
		} catch (Exception e) {
			System.out.println("Error: " + e.getMessage());
			if (debug) {
				e.printStackTrace();
			}
			System.exit(1);
		}
	}

	/**
	 * Returns null only when the System.in fallback reaches end of input. Console.readPassword
	 * does not echo the typed characters, but the fallback does.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private char[] promptForPassword(String request) throws IOException {
		/*
		 * Uses java.io.Console through reflection when it is available,
		 * otherwise reads the line from System.in.
		 */
		Object console = null;
		try {
			// getDeclaredMethod with null parameter types finds the no-argument console(). Any
			// reflection failure is swallowed and the System.in path runs.
			Method consoleMethod = System.class.getDeclaredMethod("console",
					null);
			if (consoleMethod != null) {
				console = consoleMethod.invoke(null, null);
			}

			// System.console() returns null when no interactive console is attached, for example
			// when input is redirected. The line-reading fallback covers that case.
			if (console != null) {
				Method readPasswordMethod = console.getClass()
						.getDeclaredMethod("readPassword", String.class,
								Object[].class);
				if (readPasswordMethod != null) {
					return (char[]) readPasswordMethod.invoke(console, request,
							null);
				}
			}
		} catch (Exception e) {
			/* ignore errors */
		}
		/* fall back to System.in wrapped by BufferedReader */
		System.out.print(request);
		BufferedReader bufferedReader = stdin();
		String line = bufferedReader.readLine();
		return line == null ? null : line.toCharArray();
	}

	/**
	 * Same Console-or-stdin pattern as promptForPassword, but it looks up readLine, so the answer
	 * is echoed and returned as a String, or null at end of input.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private String prompt(String request) throws IOException {
		/*
		 * Uses java.io.Console through reflection when it is available,
		 * otherwise reads the line from System.in.
		 */
		Object console = null;
		try {
			Method consoleMethod = System.class.getDeclaredMethod("console",
					null);
			if (consoleMethod != null) {
				console = consoleMethod.invoke(null, null);
			}

			if (console != null) {
				// The variable name aside, the method looked up here is Console.readLine(String,
				// Object...).
				Method readPasswordMethod = console.getClass()
						.getDeclaredMethod("readLine", String.class,
								Object[].class);
				if (readPasswordMethod != null) {
					return (String) readPasswordMethod.invoke(console, request,
							null);
				}
			}
		} catch (Exception e) {
			/* ignore errors */
		}
		/* fall back to System.in wrapped by BufferedReader */
		System.out.print(request);
		BufferedReader bufferedReader = stdin();
		return bufferedReader.readLine();
	}

	/**
	 * Every fallback read goes through this one reader so that its buffer is never split across
	 * readers.
	 */
	private BufferedReader stdin() {
		if (stdinReader == null) {
			stdinReader = new BufferedReader(new InputStreamReader(System.in));
		}
		return stdinReader;
	}

	/**
	 * A null, empty or blank answer keeps the default. Pressing Enter at "Enter alias [X]: "
	 * therefore returns X.
	 */
	private String promptAlias(String defaultAlias) throws IOException {
		String request = "Enter alias [" + defaultAlias + "]: ";
		String answer = prompt(request);
		if (isAliasValid(answer)) {
			return answer;
		} else {
			return defaultAlias;
		}
	}
	
	/**
	 * False for null, for an empty string and for whitespace only; " RSA " passes and is used
	 * untrimmed.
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
	 * Builds a default alias from the first subject part present: common name, then surname, then
	 * organization, then the literal "noname_". Non-word characters become underscores and a
	 * day_month_year_hour_minute stamp is appended. CN "A.B Co" gives "A_B_Co_" plus the stamp.
	 * The fallback gives "noname__" plus the stamp, with two underscores.
	 */
	private String guessAlias(X509Certificate cert) throws IOException {
		SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yy_HH_mm");
		// The cast relies on getSubjectDN returning the JDK's X500Name, which holds for the
		// X509CertImpl built by generateSelfSigedCertificate.
		X500Name subject = (X500Name) cert.getSubjectDN();
		String first = subject.getCommonName();
		if (first == null) {
			first = subject.getSurname();
		}
		if (first == null) {
			first = subject.getOrganization();
		}
		if (first == null) {
			first = "noname_";
		}
		return first.replaceAll("\\W", "_") + "_" + sdf.format(new Date());
	}
	
	/**
	 * Asks for the password twice and starts over, through recursion, until both entries are
	 * equal. Each entry must also pass the 8-character check in promptPasswordInternal.
	 */
	private char[] promptPasswordCreation(String alias) throws IOException {
		// enter password
		String request = "Enter password for key \"" + alias + "\": ";
		char[] password = promptPasswordInternal(request);
		
		// repeat password
		request = "Repeat password: ";
		char[] passwordRepeated = promptPasswordInternal(request);
		
		// Arrays.equals compares contents, so two separately typed but identical passwords match.
		if (Arrays.equals(password, passwordRepeated)) {
			return password;
		} else {
			System.out.println("Passwords does not match, please try again");
			return promptPasswordCreation(alias);
		}
		
	}
	
	/**
	 * Single entry without confirmation; used by selfcert and import, while certreq uses
	 * promptPasswordCreation.
	 */
	private char[] promptPassword(String alias) throws IOException {
		String request = "Enter password for key \"" + alias + "\": ";
		return promptPasswordInternal(request);
	}

	/**
	 * Repeats the prompt until at least 8 characters are read. A null answer at end of input ends
	 * the prompt with an IOException.
	 */
	private char[] promptPasswordInternal(String request) throws IOException {
		char[] answer = promptForPassword(request);
		if (answer == null) {
			throw new IOException("No password entered");
		}
		if (isPasswordValid(answer)) {
			return answer;
		} else {
			System.out
					.println("Minimum password lenght should be 8, try again");
			return promptPasswordInternal(request);
		}
	}

	/**
	 * Null or fewer than 8 characters fails. A -storepass or -keypass value shorter than 8 is
	 * therefore ignored and the password is prompted instead.
	 */
	private boolean isPasswordValid(char[] password) {
		return password != null && password.length >= 8;		
	}

	/**
	 * Parses command line arguments. Fields of this object are assigned here.
	 * 
	 * @param args
	 *            command line arguments.
	 */
	void parseArgs(String[] args) throws Exception {
		// usage() exits the process, so an empty argument list never reaches the loop.
		if (args.length == 0) {
			System.out.println("Empty arguments.");
			usage();
		}

		int i = 0;
		
		// Options are read up to the first argument that does not start with "-". The index left
		// by the break is checked after the loop.
		for (i = 0; i < args.length; i++) {
			if (!args[i].startsWith("-")) {
				break;
			}
			String flags = args[i];

			// A later command flag overwrites an earlier one, so "-list -delete" runs delete.
			if (collator.compare(flags, "-certreq") == 0) {
				command = "certreq";
			} else if (collator.compare(flags, "-selfcert") == 0) {
				command = "selfcert";
			} else if (collator.compare(flags, "-import") == 0) {
				command = "import";
			} else if (collator.compare(flags, "-export") == 0) {
				command = "export";
			} else if (collator.compare(flags, "-delete") == 0) {
				command = "delete";
			} else if (collator.compare(flags, "-list") == 0) {
				command = "list";
			} else if (collator.compare(flags, "-help") == 0) {
				// usage() ends the process with code 1 even for -help, so the return is never
				// reached.
				usage();
				return;
			} else if (collator.compare(flags, "-keystore") == 0) {
				// For options with a value, reaching the end of the array calls usage(), which
				// exits; otherwise args[i] would be read past the end.
				if (++i == args.length) {
					usage();
				}
				keyStoreLocation = args[i];
			} else if (collator.compare(flags, "-storeserial") == 0) {
				if (++i == args.length) {
					usage();
				}
				storeSerial = args[i];
			} else if (collator.compare(flags, "-storetype") == 0) {
				if (++i == args.length) {
					usage();
				}
				storeType = args[i];
			} else if (collator.compare(flags, "-storepass") == 0) {
				if (++i == args.length) {
					usage();
				}
				storePassword = args[i];
			} else if (collator.compare(flags, "-newkey") == 0) {
				if (++i == args.length) {
					usage();
				}
				newKey = args[i];
			} else if (collator.compare(flags, "-keylen") == 0) {
				if (++i == args.length) {
					usage();
				}
				// A non-numeric value throws NumberFormatException here, before any keystore is
				// touched.
				keyLen = Integer.parseInt(args[i]);
			} else if (collator.compare(flags, "-hash") == 0) {
				if (++i == args.length) {
					usage();
				}				
				hashAlg = args[i];
			} else if (collator.compare(flags, "-paramsoid") == 0) {
				if (++i == args.length) {
					usage();
				}				
				paramsOid = args[i];
			} else if (collator.compare(flags, "-days") == 0) {
				if (++i == args.length) {
					usage();
				}
				daysValid = args[i];
			} else if (collator.compare(flags, "-out") == 0) {
				if (++i == args.length) {
					usage();
				}
				outFile = args[i];
			} else if (collator.compare(flags, "-outdir") == 0) {
				if (++i == args.length) {
					usage();
				}
				outDir = args[i];
			} else if (collator.compare(flags, "-in") == 0) {
				if (++i == args.length) {
					usage();
				}
				inFile = args[i];
			} else if (collator.compare(flags, "-keypass") == 0) {
				if (++i == args.length) {
					usage();
				}
				keyPassword = args[i];
			} else if (collator.compare(flags, "-alias") == 0) {
				if (++i == args.length) {
					usage();
				}
				alias = args[i];
			} else if (collator.compare(flags, "-config") == 0) {
				if (++i == args.length) {
					usage();
				}
				config = args[i];
			} else if (collator.compare(flags, "-vsi") == 0) {
				if (++i == args.length) {
					usage();
				}
				vsi = args[i];
			} else if (collator.compare(flags, "-debug") == 0) {
				debug = true;
			} else {
				// Any unrecognised flag, including a misspelt command, prints the flag and exits
				// through usage().
				System.out.println("Illegal option:  " + flags);
				usage();
			}
		}

		// i < args.length means a non-option argument was left over; command == null means no
		// command flag was given.
		if (i < args.length || command == null) {
			System.out.println("Error: invalid arguments.");
			usage();
		}
	}

	/**
	 * The key algorithm comes from -newkey, else from a system property; when neither is usable
	 * the process exits.
	 */
	private void initNewKeyAlg() {
		if (!isArgumentValid(newKey)) {
			newKey = System.getProperty("by.peltelin.crypto.avkeytool.keyAlg");
			if (!isArgumentValid(newKey)) {
				printArgumentMissedStatement("newKey");
			}
		}
	}
	
	/**
	 * Same lookup as initNewKeyAlg for the hash name, ending the process when both sources are
	 * empty.
	 */
	private void initHashAlg() {
		if (!isArgumentValid(hashAlg)) {
			hashAlg = System.getProperty("by.peltelin.crypto.avkeytool.hashAlg");
			if (!isArgumentValid(hashAlg)) {
				printArgumentMissedStatement("hash");
			}
		}
	}
	
	/**
	 * Unlike the other two, a missing OID is allowed. paramsOid becomes null, and generateKeyPair
	 * then initializes with keyLen.
	 */
	private void initParamSetOID() {
		if (!isArgumentValid(paramsOid)) {
			paramsOid = System.getProperty("by.peltelin.crypto.avkeytool.paramSetOID");	
			if (!isArgumentValid(paramsOid)) {
				paramsOid = null;
			}
		}
	}

	@SuppressWarnings({ "unused" })
	void doCommands(PrintStream out) throws Exception {

		// Must come first: the isStore* methods below call equalsIgnoreCase on storeType and would
		// fail on null.
		if (!isArgumentValid(storeType)) {
			printArgumentMissedStatement("storetype");
		}

		System.out.println("KeyStore: " + storeType);

		// Set only by the generic file branch; export and list reset it because they do not change
		// the store.
		boolean needToSave = false;

		char[] passwordChars = null;
		// File-based provider: the provider is registered with the location before getInstance.
		// The store password is taken from -storepass when it has at least 8 characters and
		// prompted otherwise, and the store is loaded from the file.
		if (isStoreAvFileToken()) {
			if (!isArgumentValid(keyStoreLocation)) {
				printArgumentMissedStatement("keystore");
			}

			System.out.println("KeyStore location: "
					+ new File(keyStoreLocation).getAbsolutePath());

			ProviderFactory.addAvFileTokenProvider(keyStoreLocation);

			keyStore = KeyStore.getInstance(storeType);
			if (!isPasswordValid(storePassword == null ? null
					: storePassword.toCharArray())) {
				String request = "Enter key store password: ";
				passwordChars = promptPasswordInternal(request);
			} else {
				passwordChars = storePassword.toCharArray();
			}
			loadKeyStore(passwordChars);
		} else if (isStoreAvToken()) {
			// Device branch: the store password is never prompted here and may be null. With a
			// serial number, the first enumerated token whose serial matches ignoring case
			// supplies the keystore; without one, the default keystore of this type is loaded.
			ProviderFactory.addAvTokenProvider();

			System.out.println("KeyStore serial number: " + storeSerial);

			passwordChars = (storePassword == null ? null : storePassword
					.toCharArray());

			if (storeSerial != null) {

				Enumerator e = Enumerator.getInstance(KEYSTORE_AVTOKEN);
				Set<Enumerator.Token> tokens = e.enumerate();

				Enumerator.Token found = null;

				for (Enumerator.Token token : tokens) {
					if (storeSerial.equalsIgnoreCase(token.getSerialNumber())) {
						found = token;
						break;
					}
				}

				if (found == null) {
					throw new Exception(
							"Could not find token with specified serial number");
				}

				keyStore = found.getKeyStore();
				// The token's own keystore object is used and initialised through the token rather
				// than through KeyStore.load.
				found.initKeyStore(passwordChars);

			} else {

				keyStore = KeyStore.getInstance(storeType);
				keyStore.load(null, passwordChars);
			}

		} else if(isStoreAvBign()){
			// Same load sequence as the file token branch. In addition, -vsi is parsed as a long,
			// and a non-numeric value throws NumberFormatException.
			if (!isArgumentValid(keyStoreLocation)) {
				printArgumentMissedStatement("keystore");
			}

			System.out.println("KeyStore location: "
					+ new File(keyStoreLocation).getAbsolutePath());

			ProviderFactory.addAvBignProvider(keyStoreLocation);

			keyStore = KeyStore.getInstance(storeType);

			if (vsi != null && vsi.length() != 0) {
				genVirtualSlotId  = Long.parseLong(vsi);
			}
			
			passwordChars = null;
			if (!isPasswordValid(storePassword == null ? null
					: storePassword.toCharArray())) {
				String request = "Enter key store password: ";
				passwordChars = promptPasswordInternal(request);
			} else {
				passwordChars = storePassword.toCharArray();
			}
			loadKeyStore(passwordChars);
		}else if(isStoreAvHSM()){
			// Same sequence as the file token branch, with its own provider registration.
			if (!isArgumentValid(keyStoreLocation)) {
				printArgumentMissedStatement("keystore");
			}

			System.out.println("KeyStore location: "
					+ new File(keyStoreLocation).getAbsolutePath());

			ProviderFactory.addAvHSMProvider(keyStoreLocation);

			keyStore = KeyStore.getInstance(storeType);

			passwordChars = null;
			if (!isPasswordValid(storePassword == null ? null
					: storePassword.toCharArray())) {
				String request = "Enter key store password: ";
				passwordChars = promptPasswordInternal(request);
			} else {
				passwordChars = storePassword.toCharArray();
			}
			loadKeyStore(passwordChars);
		}
		else {
			// Generic branch: the password is not length-checked on load and may be null. A
			// missing file yields an empty store, which is created when the store is saved.
			needToSave = true;

			if (!isArgumentValid(keyStoreLocation)) {
				printArgumentMissedStatement("keystore");
			}

			passwordChars = storePassword == null ? null : storePassword
					.toCharArray();
			keyStore = KeyStore.getInstance(storeType);

			if (new File(keyStoreLocation).exists()) {
				loadKeyStore(passwordChars);
			} else {
				keyStore.load(null, passwordChars);
			}
		}

		System.out.println();

		if (command.equals("certreq")) {
			initNewKeyAlg();
			if (debug) {
				System.out.println("Key algorithm: " + newKey + ".");
			}
			
			initHashAlg();
			if (debug) {
				System.out.println("Hash algorithm: " + hashAlg + ".");				
			}
			// The signature name is the hash name, "With" and the key algorithm: -hash SHA256 and
			// -newkey RSA give "SHA256WithRSA". JCA algorithm lookup ignores case, so this matches
			// SHA256withRSA.
			String signAlg = hashAlg + "With" + newKey;
			if (debug) {
				System.out.println("Signature algorithm: " + signAlg + ".");
			}

			initParamSetOID(); 
			ObjectIdentifier pOid = null;
			if (paramsOid != null) {
				// Parses a dotted OID string; a malformed value throws and run reports it.
				pOid = ObjectIdentifier.of(paramsOid);				
			}
			if (debug) {
				System.out.println("ParamSet OID: " + paramsOid + ".");
			}

			// The template file is required; it supplies the subject name, the request attributes
			// and the extensions.
			if (!isArgumentValid(config)) {
				printArgumentMissedStatement("config");
			}
			
			// The self-signed certificate stored with the new key gets DEFAULT_VALIDITY_PERIOD
			// days here; only selfcert reads -days.
			int daysV = DEFAULT_VALIDITY_PERIOD;

			doCertReq(alias, keyPassword, newKey, signAlg, pOid, config, outFile, outDir, daysV);

			System.out.println("Certificate request generated successfully.");
		} else if (command.equals("selfcert")) {
			initNewKeyAlg();
			if (debug) {
				System.out.println("Key algorithm: " + newKey + ".");
			}
			
			initHashAlg();
			if (debug) {
				System.out.println("Hash algorithm: " + hashAlg + ".");				
			}
			String signAlg = hashAlg + "With" + newKey;
			if (debug) {
				System.out.println("Signature algorithm: " + signAlg + ".");
			}

			initParamSetOID(); 
			ObjectIdentifier pOid = null;
			if (paramsOid != null) {
				pOid = ObjectIdentifier.of(paramsOid);				
			}
			if (debug) {
				System.out.println("ParamSet OID: " + paramsOid + ".");
			}

			if (!isArgumentValid(config)) {
				printArgumentMissedStatement("config");
			}
			
			int daysV = DEFAULT_VALIDITY_PERIOD;
			// A null or empty -days keeps the default of 365; any other value must parse as an
			// int.
			if (daysValid != null && daysValid.length() != 0) {
				daysV = Integer.parseInt(daysValid);
			}

			doSelfCert(alias, keyPassword, newKey, signAlg, pOid, daysV, config, outFile, outDir);

			System.out.println("Selfsigned certificate generated successfully.");
		} else if (command.equals("import")) {
			// Import needs both the certificate file and the target alias; the key password is
			// resolved inside doImport.
			if (!isArgumentValid(inFile)) {
				printArgumentMissedStatement("in");
			}
			if (!isArgumentValid(alias)) {
				printArgumentMissedStatement("alias");
			}

			doImport(alias, keyPassword, inFile);

			System.out.println("Certificate imported successfully.");
		} else if (command.equals("export")) {
			// Export and list only read the store, so nothing is written back even for file-backed
			// generic stores.
			needToSave = false;

			if (!isArgumentValid(alias)) {
				printArgumentMissedStatement("alias");
			}

			doExport(alias, outFile, outDir);

			System.out.println("Certificate exported successfully.");
		} else if (command.equals("delete")) {
			if (!isArgumentValid(alias)) {
				printArgumentMissedStatement("alias");
			}

			doDelete(alias);

			System.out.println("Entry deleted successfully.");
		} else if (command.equals("list")) {
			needToSave = false;

			doList();
		} else {
			// command is set only to the six names above, so this branch is reached only if a new
			// name is added to parseArgs and not handled here.
			System.out.println("Unknown command: " + command);
			System.out.println();
			usage();
		}

		if (needToSave) {
			
			// Only the generic and token types reach this check with needToSave set, and only the
			// generic branch sets needToSave. A store password shorter than 8 characters is
			// prompted here before saving; a valid one came from storePassword.
			if (isKeyPasswordRequired()) {
				if (!isPasswordValid(passwordChars)) {
					String request = "Enter key store password: ";
					passwordChars = promptPasswordInternal(request);
				} else {
					passwordChars = storePassword.toCharArray();
				}
			}
			
			// The store is serialized to memory first, so an exception in store() happens before
			// the existing file is opened and truncated.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			keyStore.store(bos, passwordChars);
			saveToFile(new File(keyStoreLocation), bos.toByteArray());
		}
	}

	@SuppressWarnings("unused")
	private boolean isStoreTypeSupported() {
		return isStoreAvFileToken() || isStoreAvToken() || isStoreAvBign() || isStoreAvHSM();
	}
	
	/**
	 * Case-insensitive: "avtoken" selects this type too.
	 */
	private boolean isStoreAvToken() {
		return storeType.equalsIgnoreCase(KEYSTORE_AVTOKEN);
	}

	private boolean isStoreAvFileToken() {
		return storeType.equalsIgnoreCase(KEYSTORE_AVFILETOKEN);
	}
	
	private boolean isStoreAvBign() {
		return storeType.equalsIgnoreCase(KEYSTORE_AVBIGN);
	}
	
	private boolean isStoreAvHSM() {
		return storeType.equalsIgnoreCase(KEYSTORE_AVHSM);
	}

	/**
	 * Generates a key pair, writes a PKCS#10 request to a file and stores the private key with a
	 * self-signed certificate, because a key entry for a private key needs a certificate chain.
	 * The subject key id is put into the template before the request attributes are built. The
	 * authority key id is added only afterwards, so it appears only in the certificate extensions.
	 */
	private void doCertReq(String alias, String password, String newKey,
			String signAlg, ObjectIdentifier paramsOid,
			String config, String outFile, String outDir, int daysValid) throws Exception {

		TemplateParser tp = new TemplateParser();

		FileInputStream fis = null;
		try {
			// The stream is closed in finally even if the template fails to parse; a missing file
			// throws before anything is generated.
			fis = new FileInputStream(config);
			tp.load(fis);
		} finally {
			if (fis != null) {
				fis.close();
			}
		}

		X500Name subjectDn = tp.getDistinguishedName();
		X500Name keyDn = subjectDn;
		// The subject DN is also passed to the generator through the parameter spec when a
		// parameter set OID is given.
		KeyPair kp = generateKeyPair(newKey, paramsOid, keyDn);

		byte[] publicKeyId = getPublicKeyId(kp);

		tp.put("subjectKeyIdentifier_gen", publicKeyId);

		PKCS9Attributes pkcs10attrs = tp.getCertificateRequestAttributes();
		PKCS10 pkcs10 = generateCertificateRequest(signAlg, subjectDn, kp,
				pkcs10attrs);
		// The request is encoded before the alias and password prompts, so it does not depend on
		// them.
		byte[] pkcs10Enc = pkcs10.getEncoded();

		tp.put("authorityKeyIdentifier_gen", publicKeyId);

		CertificateExtensions certExts = tp.getCertificateExtensions();
		X509Certificate result = generateSelfSigedCertificate(
				signAlg, kp, subjectDn, certExts, daysValid);

		if (!isAliasValid(alias)) {
			// The alias is guessed from the generated certificate's subject, and the user may
			// accept or replace it.
			alias = promptAlias(guessAlias(result));
		}

		char[] passwordChars = null;
		// Stores of the file token, KEYSTORE_AVBIGN and KEYSTORE_AVHSM types get a null key
		// password. The others get -keypass if it has at least 8 characters, otherwise a confirmed
		// prompt.
		if (isKeyPasswordRequired()) {
			if (!isPasswordValid(password == null ? null
					: password.toCharArray())) {
				passwordChars = promptPasswordCreation(alias);
			} else {
				passwordChars = password.toCharArray();
			}
		}
		keyStore.setKeyEntry(alias, kp.getPrivate(), passwordChars,
				new Certificate[] { result });

		File out = null;
		// The output path is chosen as -out, else outDir/alias.req with the directory created if
		// needed, else alias.req in the working directory.
		if (outFile != null) {
			out = new File(outFile);
		} else if (outDir != null) {
			File dir = new File(outDir);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			out = new File(dir, alias + REQ_EXT);
		} else {
			out = new File(alias + REQ_EXT);
		}
		saveToFile(out, pkcs10Enc);

		System.out.println("Request saved to file: " + out.getAbsolutePath());
	}

	/**
	 * True for AvToken and for the generic types. Those are the types whose key entries are given
	 * a password here.
	 */
	private boolean isKeyPasswordRequired() {
		return !(this.isStoreAvHSM() || this.isStoreAvBign() || this.isStoreAvFileToken());
	}

	/**
	 * Reads keyStoreLocation; the stream is closed even when load throws, for example on a wrong
	 * password.
	 */
	private void loadKeyStore(char[] passwordChars) throws Exception {
		FileInputStream fis = new FileInputStream(keyStoreLocation);
		try {
			keyStore.load(fis, passwordChars);
		} finally {
			fis.close();
		}
	}

	/**
	 * FileOutputStream truncates an existing file, so the target is replaced, not appended to.
	 */
	private void saveToFile(File outFile, byte[] data)
			throws FileNotFoundException, IOException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(outFile);
			fos.write(data);
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * Signs the encoded to-be-signed part with the new private key and wraps it together with the
	 * algorithm identifier and the signature. The same signAlg string chooses both the Signature
	 * instance and the identifier, so the two agree.
	 */
	private PKCS10 generateCertificateRequest(String signAlg,
			X500Name subjectDn, KeyPair kp, PKCS9Attributes attrs)
			throws NoSuchAlgorithmException, InvalidKeyException,
			CertificateException, IOException, SignatureException {

		PKCS10TBS tbs = new PKCS10TBS(subjectDn, kp.getPublic(), attrs);

		Signature sgn = Signature.getInstance(signAlg);
		sgn.initSign(kp.getPrivate());
		sgn.update(tbs.getEncoded());
		byte[] sign = sgn.sign();

		PKCS10 pkcs10 = new PKCS10(tbs, PKIUtils.getSignAlgId(signAlg), sign);
		return pkcs10;
	}

	/**
	 * The virtual slot is set before initialize so that generation happens in the chosen slot. A
	 * parameter set OID takes priority over keyLen.
	 */
	private KeyPair generateKeyPair(String newKey, ObjectIdentifier paramsOid, X500Name keyDn)
			throws NoSuchAlgorithmException,
			InvalidAlgorithmParameterException {
		KeyPairGenerator kpGen = KeyPairGenerator.getInstance(newKey);

		if (genVirtualSlotId != 0 && (kpGen instanceof Pkcs11SlotIntf)) {
			((Pkcs11SlotIntf) kpGen).setVirtualSlotId(genVirtualSlotId);
		}

		if (paramsOid != null) {
			AlgorithmParameterSpec param = new KeyPairGenParameterImpl(paramsOid, keyDn);
			kpGen.initialize(param);
		} else {
			kpGen.initialize(keyLen);
		}
		KeyPair kp = kpGen.generateKeyPair();
		return kp;
	}

	/**
	 * Like doCertReq but without a request file: both key identifiers are set from the same key
	 * before the extensions are built, since for a self-signed certificate the issuing key is the
	 * subject key. The key password is asked only once, and the DER certificate is written out.
	 */
	private void doSelfCert(String alias, String password, String newKey,
			String signAlg, ObjectIdentifier paramsOid,
			int daysValid, String config, String outFile, String outDir) throws Exception {

		TemplateParser tp = new TemplateParser();

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(config);
			tp.load(fis);
		} finally {
			if (fis != null) {
				fis.close();
			}
		}

		X500Name subjectDn = tp.getDistinguishedName();
		X500Name keyDn = subjectDn;
		KeyPair kp = generateKeyPair(newKey, paramsOid, keyDn);

		byte[] publicKeyId = getPublicKeyId(kp);

		tp.put("subjectKeyIdentifier_gen", publicKeyId);
		tp.put("authorityKeyIdentifier_gen", publicKeyId);

		CertificateExtensions certExts = tp.getCertificateExtensions();
		X509Certificate result = generateSelfSigedCertificate(
				signAlg, kp, subjectDn, certExts, daysValid);

		if (!isAliasValid(alias)) {
			alias = promptAlias(guessAlias(result));
		}

		char[] passwordChars = null;
		if (isKeyPasswordRequired()) {
			if (!isPasswordValid(password == null ? null
					: password.toCharArray())) {
				passwordChars = promptPassword(alias);
			} else {
				passwordChars = password.toCharArray();
			}
		}
		keyStore.setKeyEntry(alias, kp.getPrivate(), passwordChars,
				new Certificate[] { result });

		File out = null;
		if (outFile != null) {
			out = new File(outFile);
		} else if (outDir != null) {
			// Unlike doCertReq, the directory is not created here, so it must already exist when
			// the file is opened.
			out = new File(outDir, alias + CER_EXT);
		} else {
			out = new File(alias + CER_EXT);
		}

		saveToFile(out, result.getEncoded());
		
		System.out.println("Certificate saved to file: "+out.getAbsolutePath());
	}

	/**
	 * The identifier is derived from the public key by the JDK's KeyIdentifier, so the same key
	 * always yields the same id in both extensions.
	 */
	private byte[] getPublicKeyId(KeyPair kp) throws IOException {
		return new KeyIdentifier(kp.getPublic()).getIdentifier();
	}

	/**
	 * Issuer and subject are the same DN and the certificate is signed with its own private key.
	 * The algorithm name for signing comes from the AlgorithmId, so it agrees with the algorithm
	 * recorded in the certificate.
	 */
	private X509Certificate generateSelfSigedCertificate(String signAlg,
			KeyPair kp, X500Name subjectDn, CertificateExtensions certExts,
			int daysValid) throws Exception {

		AlgorithmId algID = PKIUtils.getSignAlgId(signAlg);

		X509CertInfo certInfo = prepareCertInfo(algID, subjectDn,
				kp.getPublic(), daysValid, certExts);

		X509CertImpl result = new X509CertImpl(certInfo);
		result.sign(kp.getPrivate(), algID.getName());
		return result;

	}

	/**
	 * Validity runs from now to now plus daysValid calendar days: 365 gives the same time of day
	 * one year on, except across a leap day. A null extension set gives a version 1 certificate;
	 * otherwise version 3 with the extensions.
	 */
	private X509CertInfo prepareCertInfo(AlgorithmId signAlg, X500Name issuerDN,
			PublicKey publicKey, int daysValid, CertificateExtensions certExts)
			throws CertificateException, NoSuchAlgorithmException, IOException {

		X509CertInfo info = new X509CertInfo();

		Calendar c = Calendar.getInstance();
		Date notBefore = c.getTime();
		c.add(Calendar.DATE, daysValid);
		Date notAfter = c.getTime();

		// The serial is the current time in whole seconds. For example, 1,700,000,123,456 ms
		// gives 1,700,000,123. Two certificates generated within the same second share a serial.
		info.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber(
				BigInteger.valueOf(Calendar.getInstance().getTimeInMillis() / 1000)));

		System.out.println("Signature algorithm id: " + signAlg + ".");

		info.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(signAlg));

		info.set(X509CertInfo.VALIDITY, new CertificateValidityGeneralizedTime(
				notBefore, notAfter));

		// If X509CertInfo rejects the CertificateIssuerName wrapper with a CertificateException,
		// the bare X500Name is set instead. The subject below is handled the same way.
		try {
			info.set(X509CertInfo.ISSUER, new CertificateIssuerName(issuerDN));
		} catch (CertificateException e) {
			info.set(X509CertInfo.ISSUER, issuerDN);
		}
		try {
			info.set(X509CertInfo.SUBJECT, new CertificateSubjectName(issuerDN));
		} catch (CertificateException e) {
			info.set(X509CertInfo.SUBJECT, issuerDN);
		}

		info.set(X509CertInfo.KEY, new CertificateX509Key(publicKey));

		if (certExts == null) {
			info.set(X509CertInfo.VERSION, new CertificateVersion(
					CertificateVersion.V1));
		} else {
			info.set(X509CertInfo.VERSION, new CertificateVersion(
					CertificateVersion.V3));
			info.set(X509CertInfo.EXTENSIONS, certExts);
		}

		return info;
	}

	/**
	 * Three cases. An alias holding a private key gets the certificate as its new one-element
	 * chain, after a public key check. An alias holding a certificate entry, or a new alias, takes
	 * the certificate only if it is a self-signed CA certificate. An alias that is neither kind is
	 * left unchanged without an error.
	 */
	private void doImport(String alias, String password, String inFile)
			throws Exception {
		X509Certificate cert = loadCertificate(inFile);

		if (cert == null) {
			throw new AvKeyToolException("Loaded certificate is null.");
		}

		char[] passwordChars = null;
		if (isKeyPasswordRequired()) {
			if (!isPasswordValid(password == null ? null
					: password.toCharArray())) {
				passwordChars = promptPassword(alias);
			} else {
				passwordChars = password.toCharArray();
			}
		}

		if (keyStore.containsAlias(alias)) {
			if (keyStore.isKeyEntry(alias)) {
				// Reading the key checks the password first: a wrong key password makes getKey
				// throw, before the chain is replaced.
				Key key = keyStore.getKey(alias, passwordChars);
				if (!(key instanceof PrivateKey)) {
					throw new AvKeyToolException(
							"Entry type is not PrivateKeyEntry");
				}
				Certificate current = null;
				try {
					current = keyStore.getCertificate(alias);
				} catch (RuntimeException e) {
					/* a certificate the store cannot read is replaced unchecked */
				}
				// Encoded public keys are compared byte by byte. A missing or unreadable current
				// certificate skips the check.
				if (current != null && current.getPublicKey() != null
						&& !Arrays.equals(current.getPublicKey().getEncoded(),
						cert.getPublicKey().getEncoded())) {
					throw new AvKeyToolException(
							"Certificate public key does not match the key entry");
				}
				keyStore.setKeyEntry(alias, key, passwordChars,
						new Certificate[] { cert });
			} else if (keyStore.isCertificateEntry(alias)) {
				importRootCertificate(alias, cert);
			}
		} else {
			importRootCertificate(alias, cert);
		}
	}

	/**
	 * Both checks must pass before anything is written; either failure throws and the store stays
	 * unchanged.
	 */
	private void importRootCertificate(String alias, X509Certificate cert)
			throws KeyStoreException {
		if (!Utils.isSelfSignedCert(cert)) {
			throw new AvKeyToolException(
					"Specified certificate is not self signed");
		}
		if (!Utils.isCACert(cert)) {
			throw new AvKeyToolException(
					"Specified certificate is not CA certificate");
		}
		keyStore.setCertificateEntry(alias, cert);
	}

	private X509Certificate loadCertificate(String inFile)
			throws FileNotFoundException, CertificateException, IOException {

		FileInputStream fis = new FileInputStream(inFile);
		X509Certificate cert = null;
		try {
			// CertificateFactory "X.509" reads a DER or a PEM-encoded certificate and returns only
			// the first one in the file.
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			cert = (X509Certificate) cf.generateCertificate(fis);
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
		return cert;
	}

	/**
	 * For a key entry, KeyStore.getCertificate returns the first certificate of its chain, so
	 * export writes the end-entity certificate. The output path follows the same rule as in
	 * doSelfCert, and the directory must exist.
	 */
	private void doExport(String alias, String outFile, String outDir)
			throws Exception {
		if (!keyStore.containsAlias(alias)) {
			throw new AvKeyToolException("No entry with alias " + alias
					+ " found.");
		}

		Certificate cert = keyStore.getCertificate(alias);
		if (cert == null) {
			throw new AvKeyToolException(
					"Certificate with such alias does not exist");
		}

		byte[] certEnc = cert.getEncoded();
		File out = null;
		if (outFile != null) {
			out = new File(outFile);
		} else if (outDir != null) {
			out = new File(outDir, alias + CER_EXT);
		} else {
			out = new File(alias + CER_EXT);
		}

        saveToFile(out, certEnc);
		
		System.out.println("Certificate saved to file: "+out.getAbsolutePath());
	}

	/**
	 * Removes the whole entry, including a key with its chain. The file is rewritten afterwards
	 * only for generic stores.
	 */
	private void doDelete(String alias) throws Exception {
		if (!keyStore.containsAlias(alias)) {
			throw new AvKeyToolException("No entry with alias " + alias
					+ " found.");
		}
		keyStore.deleteEntry(alias);
	}

	/**
	 * The chain of each key entry is printed with its serial as BigInteger.toString(16).
	 * Certificate entries print the two's-complement bytes through ByteArrayUtil, which include a
	 * leading zero byte when the high bit is set; serial 128 gives the bytes 00 80, so the same
	 * serial can look different in the two sections.
	 */
	private void doList() throws Exception {
		System.out.println("Entries count: " + keyStore.size());
		System.out.println();

		Enumeration<String> aliases = keyStore.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			System.out.println("Alias: " + alias);

			boolean isKeyEntry = keyStore.isKeyEntry(alias);
			boolean isCertEntry = keyStore.isCertificateEntry(alias);

			if (isKeyEntry) {
				System.out.println("Entry type: key");
				Certificate[] certChain = keyStore.getCertificateChain(alias);
				if (certChain == null || certChain.length == 0) {
					System.out.println("Certificate chain: empty");
				} else {
					System.out.println("Certificate chain:");
					for (int i = 0; i < certChain.length; i++) {
						// The cast assumes every certificate in the store is X.509; any other type
						// throws ClassCastException.
						X509Certificate cert = (X509Certificate) certChain[i];
						System.out.println("\t#" + i + " certificate: ");
						System.out.println("\tSubject: "
								+ cert.getSubjectX500Principal());
						System.out.println("\tIssuer: "
								+ cert.getIssuerX500Principal());
						System.out.println("\tSerial number: "
								+ cert.getSerialNumber().toString(16));
						System.out.println();
					}
				}
			}

			if (isCertEntry) {
				System.out.println("Entry type: certificate");
				X509Certificate cert = (X509Certificate) keyStore
						.getCertificate(alias);
				System.out.println("Subject: " + cert.getSubjectX500Principal());
				System.out.println("Issuer: " + cert.getIssuerX500Principal());
				System.out.println("Serial number: "
						+ ByteArrayUtil.toHexString(cert.getSerialNumber()
								.toByteArray()));
			}

			// Entries of some other kind get this line instead of any details.
			if (!isKeyEntry && !isCertEntry) {
				System.out.println("Entry type: unknown");
			}

			System.out.println();
		}
	}
	
	/**
	 * Never returns, because usage() exits. Callers rely on this and use the checked field
	 * directly afterwards.
	 */
	private void printArgumentMissedStatement(String argumentName) {
		System.out.println("Error: -"+argumentName+" argument missed or invalid.");
		System.out.println();
		this.usage();		
	}

	/**
	 * Prints the help text and ends the process with code 1 every time, including for -help.
	 */
	private void usage() {
		PrintStream out = System.out;

		out.println("Usage:");
		out.println();

		out.println("AvKeyTool COMMAND [ARGS] <OPTIONS>");
		out.println();

		out.println("Commands:");
		out.println("\t-certreq - generate key pair and create certificate request");
		out.println("\t-selfcert - generate key pair and create self signed certificate");
		out.println("\t-import - attach a certificate to existing private key or import root certificate");
		out.println("\t-export - export certificate");
		out.println("\t-delete - delete whole entry (key and/or certificate)");
		out.println("\t-list - print the contents of store");
		out.println("\t-help - print usage");
		out.println();

		out.println("Supported key store types:");
		out.println("\tAvToken (keystore NOT required, storepass NOT required, keypass REQUIRED)");
		out.println("\tAvFileToken (keystore REQUIRED, storepass REQUIRED, keypass NOT required)");
		out.println();

		out.println("-certreq args:");
		out.println("\t-keystore <keystore> - key store location (see supported types)");
		out.println("\t-storetype <type> - key store type (see supported types)");
		out.println("\t-storepass <password> - store password");
		out.println("\t\tIf no store password argument passed it will be prompted (depends on key store type)");
		out.println("\t-alias <alias> - alias for new key pair");
		out.println("\t-keypass <password> - password for new key pair");
		out.println("\t\tIf no argument passed it will be prompted (depends on key store type)");
		out.println("\t-newKey <key algorithm> - generated key pair algorithm");
		out.println("\t\tIf no argument passed system property \"by.peltelin.crypto.avkeytool.keyAlg\" value is used");
		out.println("\t-hash <hash algorithm> - hash algorithm");
		out.println("\t\tIf no argument passed system property \"by.peltelin.crypto.avkeytool.hashAlg\" value is used");
		out.println("\t-paramsoid <parameters set OID> - generated key pair parameters set");
		out.println("\t\tIf no argument passed system property \"by.peltelin.crypto.avkeytool.paramSetOID\" value is used");
		out.println("\t-config <config file path> - configuration file with specified certificate request properties");
		out.println("\t-out <out file path> - file path to save generated certificate request");
		out.println("\t\tIf no argument passed file will be saved in <ourdir/alias"+REQ_EXT+">");
		out.println("\t-outdir <directory> - directory path to save exported certificate");
		out.println("\t\tIf no argument passed file <alias"+REQ_EXT+"> will be saved in current directory");
		out.println();

		out.println("-selfcert args:");
		out.println("\t-keystore <keystore> - key store location (see supported types)");
		out.println("\t-storetype <type> - key store type (see supported types)");
		out.println("\t-storepass <password> - store password");
		out.println("\t\tIf no store password argument passed it will be prompted (depends on key store type)");
		out.println("\t-alias <alias> - alias for new key pair");
		out.println("\t-keypass <password> - password for new key pair");
		out.println("\t\tIf no argument passed or if there are more than one end-user certificate in chain it will be prompted");
		out.println("\t-newKey <key algorithm> - generated key pair algorithm");
		out.println("\t\tIf no argument passed system property \"by.peltelin.crypto.avkeytool.keyAlg\" value is used");
		out.println("\t-hash <hash algorithm> - hash algorithm");
		out.println("\t\tIf no argument passed system property \"by.peltelin.crypto.avkeytool.hashAlg\" value is used");
		out.println("\t-paramsoid <parameters set OID> - generated key pair parameters set");
		out.println("\t\tIf no argument passed system property \"by.peltelin.crypto.avkeytool.paramSetOID\" value is used");
		out.println("\t-days <validity period> - the number of days certificate will be valid");
		out.println("\t\tIf no argument passed generated certificate by default is valid for "+DEFAULT_VALIDITY_PERIOD+" days");
		out.println("\t-config <config file path> - configuration file with specified certificate request properties");
		out.println("\t-out <out file path> - file path to save generated certificate");
		out.println("\t\tIf no argument passed file will be saved in <ourdir/alias"+CER_EXT+">");
		out.println("\t-outdir <directory> - directory path to save exported certificate");
		out.println("\t\tIf no argument passed file <alias"+CER_EXT+"> will be saved in current directory");
		out.println();

		out.println("-import args:");
		out.println("\t-keystore <keystore> - key store location (see supported types)");
		out.println("\t-storetype <type> - key store type (see supported types)");
		out.println("\t-storepass <password> - store password");
		out.println("\t\tIf no store password argument passed it will be prompted (depends on key store type)");
		out.println("\t-alias <alias> - alias for key or certificate");
		out.println("\t-keypass <password> - password for key");
		out.println("\t\tIf no argument passed or if there are more than one end-user certificate in chain it will be prompted");
		out.println("\t-in < file path> - file path with the certificate to be imported");
		out.println();

		out.println("-export args:");
		out.println("\t-keystore <keystore> - key store location (see supported types)");
		out.println("\t-storetype <type> - key store type (see supported types)");
		out.println("\t-storepass <password> - store password");
		out.println("\t\tIf no store password argument passed it will be prompted (depends on key store type)");
		out.println("\t-alias <certificate entry alias> - exported certificate entry alias");
		out.println("\t-out <certificate file path> - file path to save exported certificate");
		out.println("\t\tIf no argument passed file will be saved in <ourdir/alias"+CER_EXT+">");
		out.println("\t-outdir <directory> - directory path to save exported certificate");
		out.println("\t\tIf no argument passed file <alias"+CER_EXT+"> will be saved in current directory");
		out.println();

		out.println("-delete args:");
		out.println("\t-keystore <keystore> - key store location (see supported types)");
		out.println("\t-storetype <type> - key store type (see supported types)");
		out.println("\t-storepass <password> - store password");
		out.println("\t\tIf no store password argument passed it will be prompted (depends on key store type)");
		out.println("\t-alias <entry alias> - deleted entry alias");
		out.println();

		out.println("-list args:");
		out.println("\t-keystore <keystore> - key store location (see supported types)");
		out.println("\t-storetype <type> - key store type (see supported types)");
		out.println("\t-storepass <password> - store password");
		out.println("\t\tIf no user password argument passed it will be prompted (depends on key store type)");
		out.println();

		out.println("Options:");
		out.println("\t-debug - turn debug on");

		System.exit(1);
	}
}

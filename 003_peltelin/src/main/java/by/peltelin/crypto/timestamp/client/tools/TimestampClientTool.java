/*
 * Command-line entry point that creates a timestamp query from a data file, sends a stored query
 * to a timestamp server, and validates a stored reply. main reads the mode letters from the first
 * argument and runs the query, reply and validate steps in that order, so one invocation can chain
 * them through the files named by the switches. Switch values are found with findSwitch and flags
 * with switchExists. A missing switch value ends in the help text, and other exceptions end in a
 * stack trace.
 */
package by.peltelin.crypto.timestamp.client.tools;

import by.peltelin.crypto.pkcs11.provider.PeltelinProvider;
import by.peltelin.crypto.timestamp.Query;
import by.peltelin.crypto.timestamp.Reply;
import by.peltelin.crypto.timestamp.client.QueryGenerator;
import by.peltelin.crypto.timestamp.client.ReplyGenerator;
import by.peltelin.crypto.timestamp.client.ReplyValidator;
import by.peltelin.crypto.timestamp.client.ValidationResult;
import by.peltelin.vdk.FileUtilities;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.login.LoginException;

/**
 * Represents the TSC, Timestamp Client Tool class.
 * 
 */
public class TimestampClientTool {

    /**
     * Hash algorithm name handed to QueryGenerator for every generated query. The validator later
     * compares the reply's digest algorithms against the one stored in the query.
     */
    private static final String HASH_ALGORITHM = "BHF";

    /**
     * Runs TSC tool.
     *
     * @param args command line arguments
     */
    public static void main(String[] args) {
        try {
            // Registered before any step so that lookups by algorithm name made by the later steps
            // can find it.
            Security.addProvider(new PeltelinProvider());
            if (args.length == 0) {
                throw new InvalidParameterException("Mode parameter is not specified");
            }

            String mode = args[0];
            boolean isHelpNeeded = true;

            // The letters are matched anywhere in the first argument, so -qrv runs all three
            // steps. A help letter takes priority and returns before any other step runs, even in
            // a combination such as -qh.
            if (mode.contains("h") || mode.contains("help") || mode.contains("?")) {
                printHelp();
                return;
            }

            // Query runs before reply and reply before validate. With -qrv the reply step reads
            // the query file just written, and validation reads the reply just saved.
            if (mode.contains("q")) {
                isHelpNeeded = false;
                query(findSwitch(args, "-query"), findSwitch(args, "-data"), switchExists(args, "-certReq"),
                                switchExists(args, "-nonce"));
            }

            if (mode.contains("r")) {
                isHelpNeeded = false;
                reply(findSwitch(args, "-reply"), findSwitch(args, "-query"), findSwitch(args, "-url"));
            }

            if (mode.contains("v")) {
                isHelpNeeded = false;
                ValidationResult result = validate(findSwitch(args, "-reply"), findSwitch(args, "-query"),
                                findSwitch(args, "-certificate"));

                if (!result.getResult()) {
                    System.out.println("Validation failed! Reasons:");
                    for (String msg : result.getReasons()) {
                        System.out.println("\t" + msg);
                    }
                } else {
                    System.out.println("Validation succeded!");
                }
                System.out.println();
            }

            // Reached when the first argument contains none of the q, r, v or help letters.
            if (isHelpNeeded) {
                System.out.println("Mode parameter is not specified");
                System.out.println();
                printHelp();
            }

        } catch (InvalidParameterException e) {
            // InvalidParameterException comes from a missing mode or switch value and is shown as
            // a usage error followed by the help text. All other failures print a stack trace
            // without help.
            System.out.println(e.getMessage());
            System.out.println();
            printHelp();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void query(String query, String data, boolean isCertReq, boolean isNonce)
                    throws NoSuchAlgorithmException, IOException {

        System.out.println("Loading input data from file " + data);
        byte[] dataBytes = FileUtilities.loadFromFile(data);

        Query q = QueryGenerator.generate(HASH_ALGORITHM, dataBytes);

        if (isCertReq) {
            q.setCertReq(true);
        }

        // The nonce is a random long, so it may be negative. Its value is only stored in the query
        // and is checked later against the reply by the validator.
        if (isNonce) {
            SecureRandom random = new SecureRandom();
            q.setNonce(BigInteger.valueOf(random.nextLong()));
        }

        System.out.println("Saving generated query to file " + query);
        FileUtilities.saveToFile(query, q.getEncoded());

        System.out.println();
    }

    private static void reply(String reply, String query, String url) throws MalformedURLException, IOException {
        System.out.println("Loading input query from file " + query);
        Query q = new Query(FileUtilities.loadFromFile(query));

        Reply r = ReplyGenerator.generate(q, new URL(url));

        System.out.println("Saving received reply to file " + reply);
        FileUtilities.saveToFile(reply, r.getEncoded());

        System.out.println();
    }

    /**
     * Loads the query, the reply and a certificate file in a form CertificateFactory accepts. It
     * then runs the status check and, only when that passes, the full validation against the
     * query.
     */
    private static ValidationResult validate(String reply, String query, String certificate) throws IOException,
                    CertificateException, NoSuchAlgorithmException, SignatureException, LoginException {
        System.out.println("Reading query file from file " + query);
        Query q = new Query(FileUtilities.loadFromFile(query));

        System.out.println("Reading reply file from file " + reply);
        Reply r = new Reply(FileUtilities.loadFromFile(reply));

        System.out.println("Reading TSA certificate from file " + certificate);
        CertificateFactory fact = CertificateFactory.getInstance("X.509"); //$NON-NLS-1$
        FileInputStream certStream = new FileInputStream(certificate);
        X509Certificate cert;
        try {
            cert = (X509Certificate) fact.generateCertificate(certStream);
        } finally {
            certStream.close();
        }

        // Creating the validator also logs into the provider, which can throw LoginException.
        ReplyValidator validator = new ReplyValidator(r, cert);

        ValidationResult result = validator.validateStatus();

        if (!result.getResult()) {
            return result;
        }

        result = validator.validate(q);
        return result;
    }

    private static void printHelp() {
        System.out.println("AvTSC, (c) Example Corp., 2008");
        System.out.println();
        System.out.println("Usage:");
        System.out.println();
        System.out.println("java -jar avtsc.jar -[q][r][v] options");
        System.out.println();
        System.out.println("Query options (-q): -query query_file -data data_file [-certreq] [-nonce]");
        System.out.println("\t-query\t\t output file for generated Timestamp Query");
        System.out.println("\t-data\t\t data file to be hashed");
        System.out.println("\t-certreq\t sets certReq parameter enabled");
        System.out.println("\t-nonce\t\t includes nonce field in the query");

        System.out.println();
        System.out.println("Reply options (-r): -reply reply_file -query query_file -url tsa_url");
        System.out.println("\t-reply\t\t output reply file received Timestamp Reply");
        System.out.println("\t-query\t\t input query file to be sent");
        System.out.println("\t-tsa_url\t\t Timestamp Authority server URL");

        System.out.println();
        System.out.println("Validate options (-v): -query query_file -reply reply_file -certificate tsa_certificate");
        System.out.println("\t-query\t\t input query file");
        System.out.println("\t-reply\t\t reply file to be validated");
        System.out.println("\t-certificate\t Timestamp Authority certificate file (DER-encoded)");

        System.out.println();
        System.out.println("Examples:");
        System.out
                        .println("java -jar avtsc.jar -qrv -query query.tsq -data data.txt -reply reply.tsr -url http://localhost:8080/AvTSA/tsa -certificate tsa.cer");

    }

    /**
     * Returns the argument that follows the first case-insensitive match of the switch name. A
     * match in the last position has no value and is skipped, so the search ends in
     * InvalidParameterException; for example, arguments ending in -url give "-url parameter
     * expected".
     */
    private static String findSwitch(String[] args, String p) {
        for (int j = 0; j < args.length; j++) {
            if (args[j].equalsIgnoreCase(p) && j + 1 < args.length) {
                return args[j + 1];
            }
        }
        throw new InvalidParameterException(p + " parameter expected");
    }

    /**
     * Case-insensitive presence test for flag switches, so -certreq, as printed in the help, still
     * matches the -certReq looked up by main.
     */
    private static boolean switchExists(String[] args, String p) {
        for (String arg : args) {
            if (arg.equalsIgnoreCase(p)) {
                return true;
            }
        }
        return false;
    }

}

/*
 * Command-line client that turns a data file into a timestamp query, sends a stored query to a
 * timestamp authority URL and saves the reply, and checks a stored reply against its query. main
 * picks steps by looking for the letters q, r and v anywhere in the first argument and runs them
 * in that fixed order. One run with -qrv therefore writes the query file, reads it back to send
 * it, then reads both files to validate them. Steps share data only through files named by
 * switches, which findSwitch locates anywhere in the argument list.
 */
package by.peltelin.crypto.timestamp.client.tools;

import by.peltelin.crypto.pkcs11.provider.ProviderFactory;
import by.peltelin.crypto.timestamp.Query;
import by.peltelin.crypto.timestamp.Reply;
import by.peltelin.crypto.timestamp.client.QueryGenerator;
import by.peltelin.crypto.timestamp.client.ReplyGenerator;
import by.peltelin.crypto.timestamp.client.ReplyValidator;
import by.peltelin.crypto.timestamp.client.ValidationResult;
import by.peltelin.vdk.FileUtilities;

import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class TimestampClientTool {
    /**
     * Hash algorithm name used when the -hash switch is absent.
     */
    private static final String HASH_ALGORITHM = "BelT";

    public static void main(String[] args) {
        try {
            // Runs before any mode is chosen, so every later step that asks for an algorithm by
            // name runs after this registration.
            ProviderFactory.addAvUniversalProvider();
            if (args.length == 0) {
                throw new InvalidParameterException("Mode parameter is not specified");
            }
            String mode = args[0];
            // Stays true only when the mode has none of q, r or v, for example "-x", which then
            // prints the usage text.
            boolean isHelpNeeded = true;
            // Checks use substrings, so any mode containing h, such as "-qh", prints help and runs
            // nothing else; "help" is already matched by "h".
            if (mode.contains("h") || mode.contains("help") || mode.contains("?")) {
                printHelp();
                return;
            }
            // Query generation comes first so that a combined mode can send the file it has just
            // written.
            if (mode.contains("q")) {
                isHelpNeeded = false;
                // generate query
                query(findSwitch(args, "-query"), //
                        findSwitch(args, "-data"), //
                        findSwitch(args, "-hash", HASH_ALGORITHM)//
                );
            }
            if (mode.contains("r")) {
                isHelpNeeded = false;
                // submit query to tsa and get reply from TSA
                reply(findSwitch(args, "-reply"), //
                        findSwitch(args, "-query"), //
                        findSwitch(args, "-url")//
                );
            }
            // Validation runs last, so with -qrv it reads the query and reply files written
            // earlier in the same run.
            if (mode.contains("v")) {
                isHelpNeeded = false;
                // validate query/reply pair
                ValidationResult result = validate(findSwitch(args, "-reply"), //
                        findSwitch(args, "-query")//
                );
                // On failure each reason is printed on its own tab-indented line.
                if (result.getResult()) {
                    System.out.println("Validation succeded!");
                } else {
                    System.out.println("Validation failed! Reasons:");
                    for (String msg : result.getReasons()) {
                        System.out.println("\t" + msg);
                    }
                }
                System.out.println();
            }
            if (isHelpNeeded) {
                System.out.println("Mode parameter is not specified");
                System.out.println();
                printHelp();
            }
        } catch (InvalidParameterException e) {
            // A missing first argument or a missing required switch ends here and gets its message
            // plus the usage text; any other exception only prints a stack trace.
            System.out.println(e.getMessage());
            System.out.println();
            printHelp();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // generate Query
    private static void query(String query, String data, String hashAlg) throws NoSuchAlgorithmException, //
            IOException {
        System.out.println("Loading input data from file " + data);
        byte[] dataBytes = FileUtilities.loadFromFile(data);
        Query q = QueryGenerator.generate(hashAlg, dataBytes);
        // adjust extensions:
        // request TSA certificate chain
        q.setCertReq(true);
        // set random nonce
        SecureRandom sr = SecureRandom.getInstance("BelPRD");
        // Twenty random bytes give a nonce of up to 160 bits.
        byte[] nonce = new byte[20];
        sr.nextBytes(nonce);
        // BigInteger(byte[]) reads the bytes as two's complement, so when the first byte has its
        // high bit set the nonce is negative.
        q.setNonce(new BigInteger(nonce));
        System.out.println("Saving generated query to file " + query);
        // save Query to file
        FileUtilities.saveToFile(query, q.getEncoded());
        System.out.println();
    }

    // get Reply for Query
    private static void reply(String reply, String query, String url) throws MalformedURLException, //
            IOException {
        System.out.println("Loading input query from file " + query);
        Query q = new Query(FileUtilities.loadFromFile(query));
        // The loaded query is posted to the URL from -url, and the raw reply bytes are saved
        // unchanged.
        byte[] generate = ReplyGenerator.generate(q, new URL(url));
        System.out.println("Saving received reply to file " + reply);
        // save reply to file
        FileUtilities.saveToFile(reply, generate);
        Reply r = new Reply(generate);
        System.out.println();
    }

    // validate Query/Reply pair
    private static ValidationResult validate(String reply, String query) throws IOException, //
            GeneralSecurityException {
        System.out.println("Reading query file from file " + query);
        Query q = new Query(FileUtilities.loadFromFile(query));
        System.out.println("Reading reply file from file " + reply);
        Reply r = new Reply(FileUtilities.loadFromFile(reply));
        ReplyValidator validator = new ReplyValidator(r);
        // The reply's status is checked first; if it fails, those reasons are returned and the
        // reply is never compared with the query.
        ValidationResult result = validator.validateStatus();
        if (!result.getResult()) {
            return result;
        }
        return validator.validate(q);
    }

    private static void printHelp() {
        System.out.println("AvTSC, (c) Example Corp., 2008");
        System.out.println();
        System.out.println("Usage:");
        System.out.println();
        System.out.println("java -jar avtsc.jar -[q][r][v] options");
        System.out.println();
        System.out.println("Query options (-q): -query query_file -data data_file [-hash query_hash_alg]");
        System.out.println("\t-query\t\t output file for generated Timestamp Query");
        System.out.println("\t-data\t\t data file to be hashed");
        System.out.println("\t-hash\t\t query hash algorithm, default: " + HASH_ALGORITHM);
        System.out.println();
        System.out.println("Reply options (-r): -reply reply_file -query query_file -url tsa_url");
        System.out.println("\t-reply\t\t output reply file received Timestamp Reply");
        System.out.println("\t-query\t\t input query file to be sent");
        System.out.println("\t-tsa_url\t\t Timestamp Authority server URL");
        System.out.println();
        System.out.println("Validate options (-v): -query query_file -reply reply_file ");
        System.out.println("\t-query\t\t input query file");
        System.out.println("\t-reply\t\t reply file to be validated");
        System.out.println();
        System.out.println("Examples:");

        System.out
                .println("java -jar avtsc.jar -qrv -query query.tsq -data data.txt -reply reply.tsr -url http://localhost:8080/tsa");
    }

    /**
     * Returns the argument after the first case-insensitive match of key. A key given as the last
     * argument has no value and counts as absent.
     */
    private static String findSwitch(String[] args, String key) {
        for (int i = 0; i < args.length; i++) {
            // The bounds test skips a key that is the last argument: for args {"-q", "-data"} and
            // key "-data", i is 1 and 2 < 2 fails, so the loop ends and the exception is thrown.
            if (args[i].equalsIgnoreCase(key) && i + 1 < args.length) {
                i++;
                return args[i];
            }
        }
        throw new InvalidParameterException(key + " parameter expected");
    }

    /**
     * Same search as above, but returns defaultValue instead of throwing; with no -hash switch the
     * result is "BelT". The next argument is taken as-is, so "-hash -data" yields "-data".
     */
    private static String findSwitch(String[] args, String key, String defaultValue) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase(key) && i + 1 < args.length) {
                i++;
                return args[i];
            }
        }
        return defaultValue;
    }

    private static boolean switchExists(String[] args, String key) {
        for (String arg : args) {
            if (arg.equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }
}

package by.peltelin.crypto.timestamp.client.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.avcj.belt.BeltMD;
import by.peltelin.crypto.cert.TestPki;
import by.peltelin.crypto.cmp.PKIStatusInfo;
import by.peltelin.crypto.timestamp.MessageImprint;
import by.peltelin.crypto.timestamp.Query;
import by.peltelin.crypto.timestamp.Reply;
import by.peltelin.crypto.timestamp.TimestampTokenInfo;

import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.tsa.TimestampAuthority;
import sun.security.x509.AlgorithmId;

/**
 * The three modes of the tool, each run as a program in its own JVM against the stand-in TSA on a
 * free loopback port. The TSA certificate is issued by a root placed in {@code ~/.avpki/Root/certs}
 * of a temporary home, with the root's CRL in {@code ~/.avpki/CA/crls}.
 */
class TimestampClientToolTest {

    /**
     * Used as both the subject and the issuer name of each root, so the two roots share a name and
     * differ only in their keys.
     */
    private static final String ROOT = "CN=Test Root,O=Test";
    private static final String TOOL = "by.peltelin.crypto.timestamp.client.tools.TimestampClientTool";

    /**
     * Static, so the directory and every file in it persist across all tests of the class.
     */
    @TempDir
    static Path dir;
    private static TimestampAuthority tsa;
    private static TimestampAuthority strangerTsa;
    private static HttpServer badServer;
    private static String url;
    private static String strangerUrl;
    private static String badUrl;
    private static File data;

    @BeforeAll
    static void start() throws Exception {
        KeyPair root = TestPki.rsa();
        X509Certificate rootCert = TestPki.cert(ROOT, root, ROOT, root.getPrivate(), 1, -10, 100, true);
        File avpki = new File(dir.toFile(), "home/.avpki");
        // With user.home set to dir/home, the tool looks for roots and CRLs in these two folders;
        // only the first root is placed here.
        TestPki.write(new File(avpki, "Root/certs"), "root.cer", rootCert.getEncoded());
        TestPki.write(new File(avpki, "CA/crls"), "root.crl", TestPki.crl(ROOT, root.getPrivate()).getEncoded());
        KeyPair tsaKeys = TestPki.rsa();
        tsa = new TimestampAuthority(tsaKeys.getPrivate(), tsaCert(tsaKeys, rootCert, root.getPrivate()), rootCert);
        url = "http://127.0.0.1:" + tsa.start(0) + "/tsa";

        // the same TSA name and key, issued by a root that is not in Root/certs
        KeyPair other = TestPki.rsa();
        X509Certificate otherRoot = TestPki.cert(ROOT, other, ROOT, other.getPrivate(), 1, -10, 100, true);
        strangerTsa = new TimestampAuthority(tsaKeys.getPrivate(), tsaCert(tsaKeys, otherRoot, other.getPrivate()), otherRoot);
        strangerUrl = "http://127.0.0.1:" + strangerTsa.start(0) + "/tsa";

        // Port 0 lets the system pick a free loopback port, which is read back below through
        // getAddress.
        badServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers 200 with a text/plain body, so the tool must reject the answer for its content
        // type.
        badServer.createContext("/text", exchange -> {
            byte[] body = "not a reply".getBytes(StandardCharsets.US_ASCII);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        badServer.createContext("/empty", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
            // A length of -1 sends the headers with no body, so the right content type arrives
            // with zero bytes of reply.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        badServer.start();
        badUrl = "http://127.0.0.1:" + badServer.getAddress().getPort();

        data = new File(dir.toFile(), "data.txt");
        Files.write(data.toPath(), "time-stamped data".getBytes(StandardCharsets.US_ASCII));
    }

    @AfterAll
    static void stop() {
        tsa.stop();
        strangerTsa.stop();
        badServer.stop(0);
    }

    @Test
    void queryHoldsTheFileHash() throws Exception {
        byte[] content = Files.readAllBytes(data.toPath());
        String beltQuery = file("belt.tsq");
        run("q", "-query", beltQuery, "-data", data.getPath());
        Query query = new Query(Files.readAllBytes(new File(beltQuery).toPath()));
        // Without -hash the tool must use the BelT hash, so the expected imprint is computed with
        // BeltMD over the same file bytes.
        BeltMD belt = new BeltMD();
        belt.update(content, 0, content.length);
        assertEquals(new MessageImprint(new AlgorithmId(AvPKIExtensions.BelOidBeltHash256), belt.getDigest()), query.getMessage());
        assertTrue(query.getCertReq());
        assertNotNull(query.getNonce());

        String shaQuery = file("sha.tsq");
        run("q", "-query", shaQuery, "-data", data.getPath(), "-hash", "SHA-256");
        query = new Query(Files.readAllBytes(new File(shaQuery).toPath()));
        assertEquals(new MessageImprint(AlgorithmId.get("SHA-256"), MessageDigest.getInstance("SHA-256").digest(content)),
                query.getMessage());
    }

    @Test
    void replyIsSavedAsReceived() throws Exception {
        String query = file("r.tsq");
        String reply = file("r.tsr");
        // qr writes the query, sends it to the TSA and saves the reply bytes to r.tsr.
        run("qr", "-query", query, "-data", data.getPath(), "-hash", "SHA-256", "-reply", reply, "-url", url);
        Reply r = new Reply(Files.readAllBytes(new File(reply).toPath()));
        assertEquals(PKIStatusInfo.PKIStatus.GRANTED, r.getStatus().getStatus());
        TimestampTokenInfo info = new TimestampTokenInfo(r.getToken().getContentInfo().getContentBytes());
        // The token's nonce must match the saved query's nonce, which ties the reply to the query
        // just written.
        assertEquals(new Query(Files.readAllBytes(new File(query).toPath())).getNonce(), info.getNonce());

        // Mode r reuses the existing query file and only fetches; each malformed answer must
        // produce its own message in the output.
        assertTrue(run("r", "-reply", file("text.tsr"), "-query", query, "-url", badUrl + "/text")
                .contains("wrong response content type"));
        assertTrue(run("r", "-reply", file("empty.tsr"), "-query", query, "-url", badUrl + "/empty")
                .contains("No data received"));
    }

    /** SHA-256 queries, which the stand-in TSA signs with its RSA key. */
    @Test
    void validationNamesTheFailure() throws Exception {
        String query = file("v.tsq");
        String reply = file("v.tsr");
        assertTrue(run("qrv", "-query", query, "-data", data.getPath(), "-hash", "SHA-256", "-reply", reply, "-url", url)
                .contains("Validation succeded!"));

        File otherData = new File(dir.toFile(), "other.txt");
        Files.write(otherData.toPath(), "other data".getBytes(StandardCharsets.US_ASCII));
        // A query over other data, checked against the earlier reply, fails on the message imprint
        // comparison.
        assertTrue(run("qv", "-query", file("other.tsq"), "-data", otherData.getPath(), "-hash", "SHA-256", "-reply", reply)
                .contains("MessageImprint should equal to the Query's one"));

        // one octet of the time-stamped hash inside the token
        byte[] tsr = Files.readAllBytes(new File(reply).toPath());
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(data.toPath()));
        // Takes the first place the data's SHA-256 digest occurs in the reply; flipping its lowest
        // bit changes the signed token content, so it no longer matches the messageDigest
        // attribute.
        int at = indexOf(tsr, hash);
        tsr[at] ^= 1;
        String changed = file("changed.tsr");
        Files.write(new File(changed).toPath(), tsr);
        assertTrue(run("v", "-query", query, "-reply", changed)
                .contains("MessageDigest attribute value should is not equal to digest the Token ContentInfo value"));

        // The stranger's reply is well formed, so the failure reported must concern the TSA
        // certificate.
        assertTrue(run("rv", "-query", query, "-reply", file("stranger.tsr"), "-url", strangerUrl)
                .contains("TSA certificate was NOT valid"));

        // the stand-in has no signature for BelT, the default hash, and rejects the query
        assertTrue(run("qrv", "-query", file("belt-v.tsq"), "-data", data.getPath(), "-reply", file("rejected.tsr"), "-url", url)
                .contains("FailInfo: [BAD_ALG]"));
    }

    @Test
    void switchWithoutValueNamesTheMissingParameter() throws Exception {
        // With -url as the last argument the switch has no value, and the tool must report it by
        // name.
        assertTrue(run("r", "-reply", file("none.tsr"), "-query", file("none.tsq"), "-url")
                .contains("-url parameter expected"));
    }

    private static X509Certificate tsaCert(KeyPair tsaKeys, X509Certificate issuer, PrivateKey issuerKey) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.TWO,
                new Date(now - TestPki.DAY), new Date(now + 10 * TestPki.DAY), new X500Principal("CN=Test TSA,O=Test"),
                tsaKeys.getPublic());
        builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        return new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    private static String file(String name) {
        // Builds a path inside the shared directory without creating the file.
        return new File(dir.toFile(), name).getPath();
    }

    /**
     * Returns the first offset where part occurs, trying each start from 0 while the slice still
     * fits; with data of 10 bytes and a part of 3, starts 0 to 7 are tried. It throws
     * AssertionError when nothing matches, which fails the calling test.
     */
    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
        throw new AssertionError("not found");
    }

    /** Runs the tool in a JVM of its own with the home above; returns what it printed. */
    private static String run(String... args) throws Exception {
        // The child process uses the current JVM's java binary and class path. It exports four
        // sun.security packages to unnamed-module code and sets user.home to dir/home, so the tool
        // finds the root and CRL written in start.
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-exports", "java.base/sun.security.util=ALL-UNNAMED",
                "--add-exports", "java.base/sun.security.x509=ALL-UNNAMED",
                "--add-exports", "java.base/sun.security.pkcs=ALL-UNNAMED",
                "--add-exports", "java.base/sun.security.provider=ALL-UNNAMED",
                "-Duser.home=" + new File(dir.toFile(), "home").getPath(),
                "-cp", System.getProperty("java.class.path"), TOOL));
        command.addAll(Arrays.asList(args));
        // Merging standard error into standard output makes the tool's error messages part of the
        // returned text.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The stream is read to its end before waitFor, so the child cannot block on a full pipe;
        // the exit code is not returned.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }
}

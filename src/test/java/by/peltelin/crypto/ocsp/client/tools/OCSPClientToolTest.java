/*
 * Runs OCSPClientTool as a separate Java process against an OcspResponder on loopback and asserts
 * on the text it prints. The setup creates a self-signed test CA, an OCSP signer certificate from
 * it, and certificates with serials 10, 11 and 12 (the last from another CA), and saves them as
 * DER files in a temporary directory. It then revokes serial 11 on the responder and opens an HTTP
 * port and a plain port chosen by the system. The tests cover good, revoked and unknown answers,
 * debug files read back as input, an unsupported scheme, an error status, a responder certificate
 * without the OCSP-signing purpose, and a server that never replies. The responder is stopped
 * after all tests.
 */
package by.peltelin.crypto.ocsp.client.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ocsp.OcspResponder;

/**
 * OCSPClientTool run as a program against the stand-in responder on loopback.
 */
class OCSPClientToolTest {

    @TempDir
    static Path dir;
    /**
     * These fields are shared by the tests; startResponder sets them once, and the tests only read
     * them.
     */
    static OcspResponder responder;
    static int httpPort;
    static int plainPort;
    static File ca, good, revoked, unknown;
    static KeyPair caKeys;

    @BeforeAll
    static void startResponder() throws Exception {
        // One 2048-bit generator makes every key in the setup, and good, revoked and unknown share
        // the same user key pair.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        caKeys = kpg.generateKeyPair();
        KeyPair otherCaKeys = kpg.generateKeyPair();
        KeyPair responderKeys = kpg.generateKeyPair();
        KeyPair userKeys = kpg.generateKeyPair();
        // The subject and issuer names are equal and the CA's own key signs, so the CA certificate
        // is self-signed.
        X509Certificate caCert = cert("CN=Test CA", caKeys.getPublic(), "CN=Test CA", caKeys.getPrivate(), 1, false);
        X509Certificate otherCa = cert("CN=Other CA", otherCaKeys.getPublic(), "CN=Other CA", otherCaKeys.getPrivate(), 1, false);
        // This certificate has serial 2 and is signed by the CA; it carries the OCSP no-check
        // extension and the OCSP-signing purpose.
        X509Certificate responderCert = cert("CN=Test OCSP", responderKeys.getPublic(), "CN=Test CA", caKeys.getPrivate(), 2, true,
                KeyPurposeId.id_kp_OCSPSigning);
        ca = save("ca.cer", caCert);
        good = save("good.cer", cert("CN=Good", userKeys.getPublic(), "CN=Test CA", caKeys.getPrivate(), 10, false));
        revoked = save("revoked.cer", cert("CN=Revoked", userKeys.getPublic(), "CN=Test CA", caKeys.getPrivate(), 11, false));
        // This certificate is issued by Other CA, and the responder is built with Test CA only;
        // the checks below expect UNKNOWN for it.
        unknown = save("unknown.cer", cert("CN=Unknown", userKeys.getPublic(), "CN=Other CA", otherCaKeys.getPrivate(), 12, false));
        // This file is saved only so a test can pass it as the issuer file.
        save("other.cer", otherCa);
        // The responder is built with the CA certificate, the signer certificate and the signer's
        // private key.
        responder = new OcspResponder(caCert, responderCert, responderKeys.getPrivate());
        // This revokes serial 11, the revoked.cer certificate, effective one day (86,400,000 ms)
        // back; the REVOKED check expects the reason code given here to be printed as
        // KEY_COMPROMISE.
        responder.revoke(BigInteger.valueOf(11), 1, new Date(System.currentTimeMillis() - 86_400_000L));
        // Port 0 lets the system pick free ports, and the numbers returned here go into every URL.
        httpPort = responder.startHttp(0);
        plainPort = responder.startPlain(0);
    }

    @AfterAll
    static void stopResponder() throws Exception {
        responder.stop();
    }

    @Test
    void checksGoodRevokedAndUnknownCertificates() throws Exception {
        // This is the full successful run, so every stage from response status to certificate
        // status must appear in the output.
        String out = run("-check", "http://127.0.0.1:" + httpPort + "/", good.getPath(), ca.getPath());
        assertTrue(out.contains("Response status: successful"), out);
        assertTrue(out.contains("Verifying response signature...valid"), out);
        assertTrue(out.contains("Comparing CertId from request and response...ok"), out);
        assertTrue(out.contains("OCSP certificate is valid"), out);
        assertTrue(out.contains("Single response valid"), out);
        assertTrue(out.contains("Certificate status is: GOOD"), out);

        // The same kind of check runs over the plain scheme, whose URL has no trailing path.
        out = run("-check", "plain://127.0.0.1:" + plainPort, revoked.getPath(), ca.getPath());
        assertTrue(out.contains("Certificate status is: REVOKED"), out);
        assertTrue(out.contains("Revocation reason code: KEY_COMPROMISE"), out);

        // With Other CA as the issuer, the answer is UNKNOWN, and the signer certificate, which
        // Test CA issued, is reported as issuer invalid.
        out = run("-check", "http://127.0.0.1:" + httpPort + "/", unknown.getPath(), dir.resolve("other.cer").toString());
        assertTrue(out.contains("Certificate status is: UNKNOWN"), out);
        assertTrue(out.contains("OCSP certificate INVALID: issuer invalid"), out);
    }

    @Test
    void savesRequestAndResponseInDebugAndReadsThemBack() throws Exception {
        // A fresh working directory for the child process means exactly one request file and one
        // response file can appear in it.
        File cwd = dir.resolve("debug").toFile();
        cwd.mkdirs();
        // With -debug, the tool writes the request and the response to files ending in .orq and
        // .ors in its working directory.
        String out = runIn(cwd, "-check", "http://127.0.0.1:" + httpPort + "/", revoked.getPath(), ca.getPath(), "-debug");
        assertTrue(out.contains("Certificate status is: REVOKED"), out);
        File[] orq = cwd.listFiles((d, n) -> n.endsWith(".orq"));
        File[] ors = cwd.listFiles((d, n) -> n.endsWith(".ors"));
        assertEquals(1, orq.length, out);
        assertEquals(1, ors.length, out);

        // The saved request is fed back as the only input, with no issuer file, so the tool says
        // it cannot verify the OCSP certificate but still prints the status.
        out = runIn(cwd, "-check", "http://127.0.0.1:" + httpPort + "/", orq[0].getPath());
        assertTrue(out.contains("Parsing request: "), out);
        assertTrue(out.contains("Cannot verify OCSP certificate status: no issuer certificate"), out);
        assertTrue(out.contains("Certificate status is: REVOKED"), out);

        // With -verify, the tool reads the saved response file on its own and checks its signature
        // again.
        out = runIn(cwd, "-verify", ors[0].getPath());
        assertTrue(out.contains("Verifying response signature...valid"), out);
        assertTrue(out.contains("Certificate status is: REVOKED"), out);
    }

    @Test
    void reportsUnsupportedProtocolAndErrorStatus() throws Exception {
        // The ftp scheme is not supported, and the tool names the protocol in its message.
        String out = run("-check", "ftp://127.0.0.1:21/", good.getPath(), ca.getPath());
        assertTrue(out.contains("unsupported URL protocol: ftp"), out);

        // The CA file is used for both certificates and no key is passed, and answerWithStatus
        // makes the responder reply with the tryLater status.
        OcspResponder busy = new OcspResponder(certOf(ca), certOf(ca), null);
        busy.answerWithStatus(OCSPRespBuilder.TRY_LATER);
        int port = busy.startHttp(0);
        try {
            out = run("-check", "http://127.0.0.1:" + port + "/", good.getPath(), ca.getPath());
            assertTrue(out.contains("Response status: tryLater"), out);
            // An unsuccessful response status must stop the tool before it checks single
            // responses.
            assertTrue(!out.contains("Checking single responses"), out);
        } finally {
            busy.stop();
        }
    }

    /** A responder certificate the CA issued without the OCSP-signing purpose signs for nobody. */
    @Test
    void refusesResponderWithoutOcspSigningPurpose() throws Exception {
        // The key size is left to the provider default, because only the certificate's missing
        // purpose matters here.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The signer certificate has the no-check extension but no extended key usage, and the
        // tool reports it as issuer invalid.
        OcspResponder other = new OcspResponder(certOf(ca),
                cert("CN=Test Signer", keys.getPublic(), "CN=Test CA", caKeys.getPrivate(), 3, true), keys.getPrivate());
        int port = other.startHttp(0);
        try {
            String out = run("-check", "http://127.0.0.1:" + port + "/", good.getPath(), ca.getPath());
            assertTrue(out.contains("OCSP certificate INVALID: issuer invalid"), out);
        } finally {
            other.stop();
        }
    }

    /** A responder that takes the connection and never answers ends the check with an error. */
    @Test
    void silentResponderEndsTheCheck() throws Exception {
        // Accepted sockets stay referenced here, so the connections remain open while the tool
        // waits for an answer.
        List<Socket> held = new ArrayList<>();
        // The server binds to loopback on a system-chosen port; closing it at the end of the try
        // makes accept throw, which ends the accept thread.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    while (true) {
                        // Only the accept thread adds to held.
                        held.add(silent.accept());
                    }
                } catch (IOException e) {
                    // closed at the end of the test
                }
            }).start();
            // Both schemes must end with the tool's own "timed out" report, and
            // assertTimeoutPreemptively fails the test if a run takes more than 60 seconds.
            for (String url : new String[] {"plain://127.0.0.1:", "http://127.0.0.1:"}) {
                String out = assertTimeoutPreemptively(Duration.ofSeconds(60),
                        () -> run("-check", url + silent.getLocalPort(), good.getPath(), ca.getPath()));
                assertTrue(out.contains("timed out"), out);
            }
        }
    }

    /**
     * Reads a DER certificate file back into an X509Certificate so extra responders can be built
     * from it.
     */
    private static X509Certificate certOf(File f) throws Exception {
        return (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.FileInputStream(f));
    }

    /**
     * Runs the tool with the shared temporary directory as its working directory.
     */
    private static String run(String... args) throws Exception {
        return runIn(dir.toFile(), args);
    }

    /** Runs the tool as its own program, since it ends with System.exit on errors. */
    private static String runIn(File cwd, String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        // The child process uses the same JDK as the test, found through java.home.
        cmd.add(System.getProperty("java.home") + "/bin/java");
        // This opens four sun.security packages of java.base to unnamed modules, so classes on the
        // classpath can reach those JDK internals.
        for (String p : new String[] {"util", "x509", "pkcs", "provider"}) {
            cmd.add("--add-exports");
            cmd.add("java.base/sun.security." + p + "=ALL-UNNAMED");
        }
        cmd.add("-cp");
        // The test's own classpath is passed on, so the tool and its dependencies resolve in the
        // child process.
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(OCSPClientTool.class.getName());
        cmd.addAll(List.of(args));
        // Merging stderr into stdout puts the error messages into the returned text.
        Process p = new ProcessBuilder(cmd).directory(cwd).redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so the child never blocks on a full pipe
        // while the parent waits.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    private static File save(String name, X509Certificate cert) throws Exception {
        File f = dir.resolve(name).toFile();
        Files.write(f.toPath(), cert.getEncoded());
        return f;
    }

    /**
     * Builds a v3 certificate valid from one hour ago to one day ahead, names the issuer only by
     * string, and signs with issuerKey using SHA256withRSA. When ocspSigner is set it adds the
     * non-critical OCSP no-check extension. Any purposes go into a non-critical extended key usage
     * extension, which is left out when none are given.
     */
    private static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey issuerKey,
            long serial, boolean ocspSigner, KeyPurposeId... purposes) throws Exception {
        Date from = new Date(System.currentTimeMillis() - 3_600_000L);
        Date to = new Date(System.currentTimeMillis() + 86_400_000L);
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial),
                from, to, new X500Name(subject), key);
        if (ocspSigner) {
            b.addExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck, false, DERNull.INSTANCE);
        }
        if (purposes.length > 0) {
            b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(purposes));
        }
        return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }
}

/*
 * Runs AvKeyTool's main through ToolRunner against a PKCS12 file store and the AvBign, AvFileToken
 * and AvToken store types, then checks the exit code, the printed text and the written files.
 * Certificate requests are parsed as DER and their signatures verified in this JVM, with a
 * separate AvBign provider for bign signatures. Certificates and store entries are read back from
 * the written files and from the PKCS12 store. Each test gets a fresh home directory, and helpers
 * write the request template and the token configuration into it before each run.
 */
package by.peltelin.crypto.tool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.peltelin.crypto.cert.TestPki;
import by.peltelin.crypto.pkcs11.provider.PeltelinProvider;
import by.peltelin.crypto.pkcs11.provider.ProviderFactory;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import sun.security.util.DerInputStream;
import sun.security.util.DerValue;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;
import sun.security.x509.X509Key;

/**
 * AvKeyTool's commands run from its main on a JDK PKCS12 store and on the device stand-ins.
 */
class AvKeyToolTest {

    private static final String TOOL = "by.peltelin.crypto.tool.AvKeyTool";
    /**
     * Serves as both the store password and the key password of the PKCS12 store, and is also the
     * redirected answer in the prompt test.
     */
    private static final String PASSWORD = "password1";
    /** The NMC authority key identifier the template's authorityKeyIdentifier=keyid gives. */
    private static final String NMC_AKI = "1.3.6.1.4.1.12656.5.7";

    /**
     * An instance field, so JUnit gives each test its own empty directory and therefore its own
     * store.
     */
    @TempDir
    File home;

    /**
     * Writes a key=value template with one entry per line; extensionRequest lists which of the
     * named extensions go into the request. The file is rewritten on each call.
     */
    private File template() throws Exception {
        File template = new File(home, "req.properties");
        Files.write(template.toPath(), String.join("\n",
                "commonName=Key Owner",
                "organization=Org",
                "country=BY",
                "keyUsage=digital_signature",
                "subjectKeyIdentifier=hash",
                "authorityKeyIdentifier=keyid",
                "extensionRequest=keyUsage;subjectKeyIdentifier").getBytes(StandardCharsets.UTF_8));
        return template;
    }

    /** The store options of each kind: PKCS12 with RSA keys, AvBign and AvFileToken with bign keys on the token. */
    private List<String> store(String type) throws Exception {
        if (type.equals("PKCS12")) {
            return Arrays.asList("-storetype", "PKCS12", "-keystore", new File(home, "ks.p12").getPath(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD, "-newkey", "RSA", "-hash", "SHA256",
                    "-keylen", "2048");
        }
        // Device stores take the config file as the keystore and a fixed PIN as the store
        // password, and get no key password.
        return Arrays.asList("-storetype", type, "-keystore", config().getPath(), "-storepass", "12345678",
                "-newkey", "Bign", "-hash", "BelT");
    }

    private File config() throws Exception {
        File config = new File(home, "avbign.cfg");
        // Slot 1, with the token file placed in this test's own directory.
        Files.write(config.toPath(), ("SlotId=1\nTokenFile=" + new File(home, "token.dat").getPath() + "\n")
                .getBytes(StandardCharsets.US_ASCII));
        return config;
    }

    private ToolRunner keyTool(List<String> store, String... args) throws Exception {
        // Command arguments come first and the store options are appended; the run gets empty
        // standard input and no extra system properties.
        List<String> all = new ArrayList<>(Arrays.asList(args));
        all.addAll(store);
        return ToolRunner.run(home, "", Collections.emptyList(), TOOL, all.toArray(new String[0]));
    }

    @ParameterizedTest
    @ValueSource(strings = { "PKCS12", "AvBign", "AvFileToken" })
    void certreqWritesSignedRequestAndKeepsKey(String type) throws Exception {
        // With -outdir, the request is expected under out, named as the alias plus .req.
        File req = new File(home, "out/k1.req");
        ToolRunner r = keyTool(store(type), "-certreq", "-alias", "k1", "-config", template().getPath(),
                "-outdir", new File(home, "out").getPath());
        assertEquals(0, r.exit, r.text());

        DerInputStream request = new DerInputStream(Files.readAllBytes(req.toPath()));
        // A PKCS#10 request is a sequence of the request info, the signature algorithm and the
        // signature bits.
        DerValue[] parts = request.getSequence(3);
        DerInputStream info = parts[0].toDerInputStream();
        // Skips the version, so the next two values are the subject and the public key info.
        info.getBigInteger();
        assertEquals(new X500Name("CN=Key Owner, O=Org, C=BY"), new X500Name(info.getDerValue()));
        PublicKey key = X509Key.parse(info.getDerValue());
        AlgorithmId alg = AlgorithmId.parse(parts[1]);
        // Bign signatures are verified with the provider from bignProvider; RSA ones use the
        // default providers.
        Signature verifier = type.equals("PKCS12") ? Signature.getInstance(alg.getName())
                : Signature.getInstance(alg.getName(), bignProvider());
        verifier.initVerify(key);
        // The signature covers the DER encoding of the request info exactly as it was written.
        verifier.update(parts[0].toByteArray());
        assertTrue(verifier.verify(parts[2].getBitString()));

        // Only the PKCS12 store is read back here; certreq must have left a certificate under k1
        // holding the request's key and a positive serial number.
        if (type.equals("PKCS12")) {
            X509Certificate cert = (X509Certificate) pkcs12().getCertificate("k1");
            assertEquals(key, cert.getPublicKey());
            // the template's extensionRequest does not take the authority key id from the certificate
            assertNotNull(cert.getExtensionValue(NMC_AKI));
            assertTrue(cert.getSerialNumber().signum() > 0);
        }
    }

    private static PeltelinProvider verifyProvider;

    /** An AvBign provider of its own token, to verify bign signatures in this JVM. */
    private static synchronized PeltelinProvider bignProvider() throws Exception {
        // Created once per JVM and shared by all tests, with synchronized guarding that first
        // creation; its config has no TokenFile, and login uses the same PIN as the device stores.
        if (verifyProvider == null) {
            File config = File.createTempFile("verify", ".cfg");
            config.deleteOnExit();
            Files.write(config.toPath(), "SlotId=1\n".getBytes(StandardCharsets.US_ASCII));
            verifyProvider = ProviderFactory.addAvBignProvider(config.getPath());
            verifyProvider.getVirtualToken().login("12345678".toCharArray());
        }
        return verifyProvider;
    }

    /** A key pair with a self-signed certificate under the alias in the PKCS12 store, the certificate also in alias.cer. */
    private X509Certificate selfcert(String alias, String days) throws Exception {
        // Runs -selfcert on the PKCS12 store with the given validity in days, then reads the
        // certificate the tool wrote to home as alias.cer.
        ToolRunner r = keyTool(store("PKCS12"), "-selfcert", "-alias", alias, "-config", template().getPath(),
                "-days", days, "-outdir", home.getPath());
        assertEquals(0, r.exit, r.text());
        return certificate(new File(home, alias + ".cer"));
    }

    private static X509Certificate certificate(File file) throws Exception {
        // try-with-resources closes the stream once the certificate is parsed.
        try (FileInputStream in = new FileInputStream(file)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    private KeyStore pkcs12() throws Exception {
        // Loaded anew from ks.p12 on each call, so it shows what the last tool process saved.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(new File(home, "ks.p12")), PASSWORD.toCharArray());
        return ks;
    }

    @Test
    void selfcertWritesSelfSignedCertificate() throws Exception {
        X509Certificate cert = selfcert("s1", "10");
        // Verifying with the certificate's own key passes only when the certificate is
        // self-signed.
        cert.verify(cert.getPublicKey());
        assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
        // Whole days between notBefore and notAfter, by truncating division: 10 days is 864000000
        // ms, giving 10, while a span short of that by a single millisecond gives 9.
        long days = (cert.getNotAfter().getTime() - cert.getNotBefore().getTime()) / 86400000L;
        assertEquals(10, days);
        assertEquals(cert, pkcs12().getCertificate("s1"));
    }

    @Test
    void importBindsCertificateToKey() throws Exception {
        X509Certificate self = selfcert("k1", "365");
        // A certificate for the same public key, issued under CN=Test CA by a fresh key that has
        // nothing to do with the store.
        X509Certificate issued = ChainFile.cert("CN=Key Owner", self.getPublicKey(), "CN=Test CA",
                TestPki.rsa().getPrivate(), false, 2);
        File in = new File(home, "issued.cer");
        Files.write(in.toPath(), issued.getEncoded());
        ToolRunner r = keyTool(store("PKCS12"), "-import", "-alias", "k1", "-in", in.getPath());
        assertEquals(0, r.exit, r.text());
        KeyStore ks = pkcs12();
        // After import the chain must be exactly the issued certificate, replacing the self-signed
        // one, and k1 must still be a key entry.
        assertArrayEquals(new X509Certificate[] { issued }, ks.getCertificateChain("k1"));
        assertTrue(ks.isKeyEntry("k1"));
    }

    @Test
    void importRefusesCertificateOfAnotherKey() throws Exception {
        X509Certificate self = selfcert("k1", "365");
        // Same subject, but the public key of another pair, so the tool must refuse it.
        X509Certificate other = ChainFile.cert("CN=Key Owner", TestPki.rsa().getPublic(), "CN=Test CA",
                TestPki.rsa().getPrivate(), false, 2);
        File in = new File(home, "other.cer");
        Files.write(in.toPath(), other.getEncoded());
        ToolRunner r = keyTool(store("PKCS12"), "-import", "-alias", "k1", "-in", in.getPath());
        // Exit code 1, and the entry under k1 still holds the self-signed certificate.
        assertEquals(1, r.exit, r.text());
        assertEquals(self, pkcs12().getCertificate("k1"));
    }

    @Test
    void redirectedAnswersReachEachPrompt() throws Exception {
        // No -keypass is given, so the tool asks for the key password; the two redirected lines
        // must answer its prompts, after which the key opens with PASSWORD.
        ToolRunner r = ToolRunner.run(home, PASSWORD + "\n" + PASSWORD + "\n", Collections.emptyList(), TOOL,
                "-certreq", "-alias", "k1", "-config", template().getPath(), "-out", new File(home, "k1.req").getPath(),
                "-storetype", "PKCS12", "-keystore", new File(home, "ks.p12").getPath(), "-storepass", PASSWORD,
                "-newkey", "RSA", "-hash", "SHA256", "-keylen", "2048");
        assertEquals(0, r.exit, r.text());
        assertNotNull(pkcs12().getKey("k1", PASSWORD.toCharArray()));
    }

    @Test
    void exportWritesCertificate() throws Exception {
        X509Certificate self = selfcert("k1", "365");
        File out = new File(home, "exported.cer");
        ToolRunner r = keyTool(store("PKCS12"), "-export", "-alias", "k1", "-out", out.getPath());
        assertEquals(0, r.exit, r.text());
        assertEquals(self, certificate(out));
    }

    @Test
    void listPrintsEntriesAndDeleteRemovesOne() throws Exception {
        selfcert("k1", "365");
        selfcert("k2", "365");
        ToolRunner list = keyTool(store("PKCS12"), "-list");
        assertEquals(0, list.exit, list.text());
        // The listing shows the entry count and, for each alias, the entry type and the subject of
        // each certificate in the chain.
        assertTrue(list.text().contains("Entries count: 2"), list.text());
        assertTrue(list.text().contains("Alias: k1\nEntry type: key\nCertificate chain:\n\t#0 certificate: \n"
                + "\tSubject: CN=Key Owner, O=Org, C=BY"), list.text());

        // Deleting k1 must leave k2 in place.
        ToolRunner delete = keyTool(store("PKCS12"), "-delete", "-alias", "k1");
        assertEquals(0, delete.exit, delete.text());
        KeyStore ks = pkcs12();
        assertFalse(ks.containsAlias("k1"));
        assertTrue(ks.containsAlias("k2"));
    }

    @Test
    void storeserialPicksAvTokenBySerial() throws Exception {
        File tokens = new File(home, "tokens");
        tokens.mkdirs();
        // Two token files, named by serial, in the directory that the system property below passes
        // to the tool.
        Files.write(new File(tokens, "AVT001.token").toPath(), "name=AvPass\n".getBytes(StandardCharsets.US_ASCII));
        Files.write(new File(tokens, "AVT002.token").toPath(), "name=AvPass\n".getBytes(StandardCharsets.US_ASCII));
        List<String> props = Collections.singletonList("-Dby.peltelin.crypto.avtkncsp.dir=" + tokens.getPath());
        // The serial is given in lower case, so the tool must match AVT002 regardless of case; a
        // bign key with BelT hashing is created under alias t1.
        ToolRunner r = ToolRunner.run(home, "", props, TOOL, "-certreq", "-storetype", "AvToken", "-storeserial",
                "avt002", "-alias", "t1", "-keypass", PASSWORD, "-newkey", "Bign", "-hash", "BelT", "-config",
                template().getPath(), "-out", new File(home, "t1.req").getPath());
        assertEquals(0, r.exit, r.text());

        // Listing each serial shows t1 only on AVT002, which proves the request's key went to the
        // chosen token.
        ToolRunner second = ToolRunner.run(home, "", props, TOOL, "-list", "-storetype", "AvToken", "-storeserial", "AVT002");
        assertTrue(second.text().contains("Entries count: 1\n\nAlias: t1\n"), second.text());
        ToolRunner first = ToolRunner.run(home, "", props, TOOL, "-list", "-storetype", "AvToken", "-storeserial", "AVT001");
        assertTrue(first.text().contains("Entries count: 0\n"), first.text());
    }

    @Test
    void missingStoretypePrintsUsage() throws Exception {
        // Without -storetype the tool exits with 1, and its output starts with the error line
        // followed by the usage text.
        ToolRunner r = ToolRunner.run(home, "", Collections.emptyList(), TOOL, "-list", "-keystore", "ks.p12");
        assertEquals(1, r.exit);
        assertTrue(r.text().startsWith("Error: -storetype argument missed or invalid.\n\nUsage:"), r.text());
    }
}

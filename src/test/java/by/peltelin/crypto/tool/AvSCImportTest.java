/*
 * Drives the import tool and the key tool end to end, each in a child JVM through ToolRunner with
 * user.home and the working directory in a fresh temporary folder. Before each test, makeCAs
 * builds a new RSA root, a sub CA signed by the root, and a CRL from the sub CA. chainForNewKey
 * then has the key tool make key "k1" and its request, lifts the public key out of the request,
 * issues the user certificate and writes the .p7b. store gives the options for each store type and
 * writes the token or configuration files that type reads, and its result is appended to every run
 * that uses that store. The tests check results through the key tool's -list text, by loading the
 * PKCS12 file, or by reading the folders written.
 */
package by.peltelin.crypto.tool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.peltelin.crypto.cert.TestPki;
import by.peltelin.crypto.pkcs11.provider.ProviderFactory;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import sun.security.pkcs.PKCS7;
import sun.security.util.DerInputStream;
import sun.security.x509.X509Key;

/**
 * AvSCImport run from its main: a .p7b with a root, an intermediate CA, a CRL and the end-user
 * certificate of a key AvKeyTool made.
 */
class AvSCImportTest {

    /**
     * Main class of the tool under test; the key tool's class is named inline where a test needs
     * it.
     */
    private static final String TOOL = "by.peltelin.crypto.tool.AvSCImport";
    private static final String ROOT = "CN=Test Root, O=Org, C=BY";
    private static final String SUB = "CN=Test Sub CA, O=Org, C=BY";
    private static final String PASSWORD = "password1";

    /**
     * Serves as user.home and working directory of every child JVM, so whatever the tools write
     * under the home lands here and is gone after each test.
     */
    @TempDir
    File home;

    private X509Certificate root;
    private X509Certificate sub;
    private X509CRL crl;
    /**
     * Kept beyond setup because chainForNewKey signs the user certificate with the sub CA's
     * private key.
     */
    private KeyPair subKeys;

    @BeforeEach
    void makeCAs() throws Exception {
        KeyPair rootKeys = TestPki.rsa();
        subKeys = TestPki.rsa();
        // Self-signed: subject and issuer are the same name and it is signed with its own private
        // key; CA flag set, serial 1.
        root = ChainFile.cert(ROOT, rootKeys.getPublic(), ROOT, rootKeys.getPrivate(), true, 1);
        // Issued by the root with serial 2, which the -list assertions expect at chain position
        // #1.
        sub = ChainFile.cert(SUB, subKeys.getPublic(), ROOT, rootKeys.getPrivate(), true, 2);
        crl = TestPki.crl(SUB, subKeys.getPrivate(), 7);
    }

    /**
     * Returns store options to append after a tool's own arguments; any type other than PKCS12 or
     * AvToken takes the configuration-file branch at the end.
     */
    private List<String> store(String type) throws Exception {
        if (type.equals("PKCS12")) {
            return Arrays.asList("-storetype", "PKCS12", "-keystore", new File(home, "ks.p12").getPath(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD);
        }
        if (type.equals("AvToken")) {
            // the token ~/tokens/AVT001.token, with a PIN
            File token = new File(home, "tokens/AVT001.token");
            // Written only when absent, so later calls in the same test keep whatever the tools
            // did to the file.
            if (!token.exists()) {
                token.getParentFile().mkdirs();
                Files.write(token.toPath(), "pin=12345678\n".getBytes(StandardCharsets.US_ASCII));
            }
            // No -keystore here; the store finds the token through the token directory property
            // that run passes to the JVM.
            return Arrays.asList("-storetype", "AvToken", "-storepass", "12345678", "-keypass", "12345678");
        }
        // the universal provider finds the HSM by the configuration in ~/.avhsm
        File config = type.equals("AvHSM") ? new File(home, ".avhsm/hsm.cfg") : new File(home, "avbign.cfg");
        // For AvHSM this creates .avhsm under the home; for other types the parent is the home
        // itself, which already exists.
        config.getParentFile().mkdirs();
        // Rewritten with the same content on each call; the token data path is absolute, so it
        // holds whatever the working directory.
        Files.write(config.toPath(), ("SlotId=1\nTokenFile=" + new File(home, "token.dat").getPath() + "\n")
                .getBytes(StandardCharsets.US_ASCII));
        // Unlike the PKCS12 branch, no -keypass is passed for these types.
        return Arrays.asList("-storetype", type, "-keystore", config.getPath(), "-storepass", "12345678");
    }

    /**
     * Tool arguments come first, then the store options; the token directory goes in as a system
     * property and is created first so it exists even for stores that never use it.
     */
    private static ToolRunner run(File home, String input, String tool, List<String> store, String... args)
            throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList(args));
        all.addAll(store);
        File tokens = new File(home, "tokens");
        tokens.mkdirs();
        return ToolRunner.run(home, input, Collections.singletonList("-Dby.peltelin.crypto.avtkncsp.dir=" + tokens),
                tool, all.toArray(new String[0]));
    }

    /** AvKeyTool -certreq makes the key "k1"; the .p7b holds its certificate issued by the sub CA. */
    private File chainForNewKey(String type) throws Exception {
        // Request subject template with only a common name and a country, matching the "CN=Key
        // Owner, C=BY" the user certificate gets.
        File template = new File(home, "req.properties");
        Files.write(template.toPath(), "commonName=Key Owner\ncountry=BY\n".getBytes(StandardCharsets.UTF_8));
        // PKCS12 gets a 2048-bit RSA key; every other store type gets a Bign key with BelT
        // hashing.
        List<String> keyGen = type.equals("PKCS12") ? Arrays.asList("-newkey", "RSA", "-hash", "SHA256", "-keylen", "2048")
                : Arrays.asList("-newkey", "Bign", "-hash", "BelT");
        List<String> options = new ArrayList<>(store(type));
        options.addAll(keyGen);
        File req = new File(home, "k1.req");
        ToolRunner r = run(home, "", "by.peltelin.crypto.tool.AvKeyTool", options, "-certreq", "-alias", "k1",
                "-config", template.getPath(), "-out", req.getPath());
        // The request file exists only if the key tool succeeded; its captured output becomes the
        // failure message.
        assertEquals(0, r.exit, r.text());
        // A PKCS#10 request is a sequence of the request info, the signature algorithm and the
        // signature; element 0 is the request info, whose fields are version, subject and
        // SubjectPublicKeyInfo.
        DerInputStream info = new DerInputStream(Files.readAllBytes(req.toPath())).getSequence(3)[0].toDerInputStream();
        // Skips the version.
        info.getBigInteger();
        // Skips the subject name.
        info.getDerValue();
        PublicKey key = X509Key.parse(info.getDerValue());
        // Non-CA, serial 3, signed by the sub CA, over the public key the tool generated, so the
        // import can match it to k1.
        X509Certificate user = ChainFile.cert("CN=Key Owner, C=BY", key, SUB, subKeys.getPrivate(), false, 3);
        // Leaf-to-root order, with the CRL alongside.
        return ChainFile.p7b(new File(home, "chain.p7b"), new X509Certificate[] { user, sub, root }, crl);
    }

    /**
     * Runs once per listed store type; AvToken has its own test below.
     */
    @ParameterizedTest
    @ValueSource(strings = { "PKCS12", "AvBign", "AvFileToken" })
    void tokenImportBindsChainToKey(String type) throws Exception {
        File p7b = chainForNewKey(type);
        // -noprompt lets the import finish with empty standard input.
        ToolRunner r = run(home, "", TOOL, store(type), "-import", "-token", "-alias", "k1", "-in", p7b.getPath(),
                "-noprompt");
        assertEquals(0, r.exit, r.text());

        ToolRunner list = run(home, "", "by.peltelin.crypto.tool.AvKeyTool", store(type), "-list");
        assertEquals(0, list.exit, list.text());
        // The chain must be bound leaf to root, each certificate with the subject, issuer and
        // serial chainForNewKey gave it.
        assertTrue(list.text().contains("Alias: k1\nEntry type: key\nCertificate chain:\n"
                + "\t#0 certificate: \n\tSubject: CN=Key Owner, C=BY\n\tIssuer: " + SUB + "\n\tSerial number: 3\n\n"
                + "\t#1 certificate: \n\tSubject: " + SUB + "\n\tIssuer: " + ROOT + "\n\tSerial number: 2\n\n"
                + "\t#2 certificate: \n\tSubject: " + ROOT + "\n"), list.text());
        // the root, trusted without a prompt, under the hex of its key identifier
        assertTrue(list.text().contains("Entry type: certificate\nSubject: " + ROOT), list.text());
    }

    @Test
    void tokenImportBindsChainOnAvTokenWithPin() throws Exception {
        // Only the leaf line of the listing is checked, under the PIN-protected token store.
        File p7b = chainForNewKey("AvToken");
        ToolRunner r = run(home, "", TOOL, store("AvToken"), "-import", "-token", "-alias", "k1", "-in", p7b.getPath(),
                "-noprompt");
        assertEquals(0, r.exit, r.text());

        ToolRunner list = run(home, "", "by.peltelin.crypto.tool.AvKeyTool", store("AvToken"), "-list");
        assertTrue(list.text().contains("Alias: k1\nEntry type: key\nCertificate chain:\n"
                + "\t#0 certificate: \n\tSubject: CN=Key Owner, C=BY\n\tIssuer: " + SUB + "\n"), list.text());
    }

    @ParameterizedTest
    @ValueSource(strings = { "AvHSM", "AvToken" })
    void personalImportTakesDeviceChoiceFromOptions(String type) throws Exception {
        File p7b = chainForNewKey(type);
        // No store options: the AvPersonal store takes the device from -choose-device-types and
        // -choose-devices, and -keypass carries the PIN the configured devices use.
        ToolRunner r = run(home, "", TOOL, Collections.emptyList(), "-import", "-token", "-storetype", "AvPersonal",
                "-in", p7b.getPath(), "-alias", "k1", "-keypass", "12345678", "-choose-device-types", type,
                "-choose-devices", "all", "-storecerttodevice", "true");
        assertEquals(0, r.exit, r.text());
        // The tool echoes the chosen device types as a bracketed list.
        assertTrue(r.text().contains("Device types selected: [" + type + "]\n"), r.text());

        // Listing through the device store itself shows the chain was written onto the device.
        ToolRunner list = run(home, "", "by.peltelin.crypto.tool.AvKeyTool", store(type), "-list");
        assertTrue(list.text().contains("Alias: k1\nEntry type: key\nCertificate chain:\n"
                + "\t#0 certificate: \n\tSubject: CN=Key Owner, C=BY\n\tIssuer: " + SUB + "\n"), list.text());
    }

    @Test
    void personalStoreReadsAvTokenEntriesFromTheIndex() throws Exception {
        File p7b = chainForNewKey("AvToken");
        ToolRunner r = run(home, "", TOOL, Collections.emptyList(), "-import", "-token", "-storetype", "AvPersonal",
                "-in", p7b.getPath(), "-alias", "k1", "-keypass", "12345678", "-choose-device-types", "AvToken",
                "-choose-devices", "AVT001", "-storecerttodevice", "true");
        assertEquals(0, r.exit, r.text());
        // Alias, subject of its certificate, and the result of verifying a signature made with its
        // key.
        String expected = "k1 CN=Key Owner, C=BY verified true\n";
        // PersonalSigner runs in its own child JVM, so the store is loaded afresh from the files
        // under the home.
        ToolRunner fromFile = run(home, "", PersonalSigner.class.getName(), Collections.emptyList());
        assertEquals(expected, fromFile.text());

        // without the certificate file the entry takes the certificate from the token
        for (File file : new File(home, ".avpki/MY/certs").listFiles()) {
            assertTrue(file.delete());
        }
        ToolRunner fromToken = run(home, "", PersonalSigner.class.getName(), Collections.emptyList());
        assertEquals(expected, fromToken.text());
    }

    /** A caller of the AvPersonal store: each alias with its subject, signed with its key and verified. */
    static class PersonalSigner {

        public static void main(String[] args) throws Exception {
            // The store type and the signature algorithm are both looked up in this provider.
            Provider provider = ProviderFactory.addAvUniversalProvider();
            KeyStore ks = KeyStore.getInstance("AvPersonal", provider);
            // A null stream and password: the store gathers its entries itself rather than reading
            // a stream.
            ks.load(null, null);
            for (String alias : Collections.list(ks.aliases())) {
                X509Certificate certificate = (X509Certificate) ks.getCertificate(alias);
                // BelTWithBign needs a Bign key, so only the Bign keys of the token tests can sign
                // here.
                Signature signer = Signature.getInstance("BelTWithBign", provider);
                // The same PIN opens every alias's key.
                signer.initSign((PrivateKey) ks.getKey(alias, "12345678".toCharArray()));
                signer.update(PASSWORD.getBytes(StandardCharsets.UTF_8));
                byte[] signature = signer.sign();
                // Verifying with the public key of the returned certificate prints "true" only if
                // key and certificate belong together.
                signer.initVerify(certificate);
                signer.update(PASSWORD.getBytes(StandardCharsets.UTF_8));
                System.out.println(alias + " " + certificate.getSubjectX500Principal() + " verified "
                        + signer.verify(signature));
            }
        }
    }

    @Test
    void untrustedRootIsAskedAbout() throws Exception {
        File p7b = chainForNewKey("PKCS12");
        // "no" answers the trust prompt, which is shown because -noprompt is absent.
        ToolRunner r = run(home, "no\n", TOOL, store("PKCS12"), "-import", "-token", "-alias", "k1", "-in",
                p7b.getPath());
        assertEquals(0, r.exit, r.text());
        assertTrue(r.text().contains("Trust this CA? [no]:"), r.text());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(new File(home, "ks.p12")), PASSWORD.toCharArray());
        // Declined, so no entry holds the root as a trusted certificate.
        assertNull(ks.getCertificateAlias(root));
        // Even so, all three certificates end up in k1's chain.
        assertEquals(3, ks.getCertificateChain("k1").length);
    }

    @Test
    void tokenImportWithoutTheRootBindsTheChainItHolds() throws Exception {
        // The user certificate is the one without CA basic constraints, for which
        // getBasicConstraints returns -1.
        X509Certificate user = Arrays.stream(new PKCS7(Files.readAllBytes(chainForNewKey("PKCS12").toPath()))
                .getCertificates()).filter(c -> c.getBasicConstraints() < 0).findFirst().get();
        // A two-certificate file with no root and no CRL.
        File p7b = ChainFile.p7b(new File(home, "noroot.p7b"), new X509Certificate[] { user, sub });
        ToolRunner r = run(home, "", TOOL, store("PKCS12"), "-import", "-token", "-alias", "k1", "-in", p7b.getPath(),
                "-noprompt");
        assertEquals(0, r.exit, r.text());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(new File(home, "ks.p12")), PASSWORD.toCharArray());
        // The stored chain is exactly what the file held, in the same order, with no root added.
        assertArrayEquals(new X509Certificate[] { user, sub }, ks.getCertificateChain("k1"));
    }

    @Test
    void storageWritesTrustedCertsAndCrls() throws Exception {
        File p7b = chainForNewKey("PKCS12");
        File out = new File(home, "storage");
        // -storage with no store options writes only the storage folder and binds no key.
        ToolRunner r = run(home, "", TOOL, Collections.emptyList(), "-import", "-storage", "-in", p7b.getPath(),
                "-outstorage", out.getPath());
        assertEquals(0, r.exit, r.text());
        // The root goes under trusted, the sub CA under certs and the CRL under crls; each folder
        // must hold exactly one file, so the user certificate is not stored.
        assertArrayEquals(new byte[][] { root.getEncoded() }, contents(new File(out, "trusted")));
        assertArrayEquals(new byte[][] { sub.getEncoded() }, contents(new File(out, "certs")));
        assertArrayEquals(new byte[][] { crl.getEncoded() }, contents(new File(out, "crls")));
    }

    @Test
    void withoutModeFlagBindsChainAndWritesStorage() throws Exception {
        File p7b = chainForNewKey("PKCS12");
        File out = new File(home, "storage");
        // Neither -token nor -storage: both the key binding and the storage output are expected.
        ToolRunner r = run(home, "", TOOL, store("PKCS12"), "-import", "-alias", "k1", "-in", p7b.getPath(),
                "-outstorage", out.getPath(), "-noprompt");
        assertEquals(0, r.exit, r.text());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(new File(home, "ks.p12")), PASSWORD.toCharArray());
        assertEquals(3, ks.getCertificateChain("k1").length);
        assertEquals(1, contents(new File(out, "trusted")).length);
    }

    @Test
    void avpkiStorageWritesUserFolder() throws Exception {
        File p7b = chainForNewKey("PKCS12");
        // Writes into .avpki under user.home, which the child JVM has in the test folder.
        ToolRunner r = run(home, "", TOOL, Collections.emptyList(), "-import", "-avpki-storage", "-in", p7b.getPath());
        assertEquals(0, r.exit, r.text());
        File avpki = new File(home, ".avpki");
        // Root certificates in Root/certs; the intermediate and its CRL under CA.
        assertArrayEquals(new byte[][] { root.getEncoded() }, contents(new File(avpki, "Root/certs")));
        assertArrayEquals(new byte[][] { sub.getEncoded() }, contents(new File(avpki, "CA/certs")));
        assertArrayEquals(new byte[][] { crl.getEncoded() }, contents(new File(avpki, "CA/crls")));
    }

    /**
     * Reads every file of a folder, failing with the folder path when the folder is missing.
     */
    private static byte[][] contents(File dir) throws Exception {
        // listFiles returns entries in the file system's order; every caller expects one or more
        // files and compares them in that order.
        File[] files = dir.listFiles();
        assertFalse(files == null, dir + " missing");
        byte[][] result = new byte[files.length][];
        for (int i = 0; i < files.length; i++) {
            result[i] = Files.readAllBytes(files[i].toPath());
        }
        return result;
    }
}

/*
 * Tests CertAndCRLStorage over a temporary directory: DER files are written with TestPki and then
 * read back through the storage's getters. Files written after the storage was built are still
 * found, so each getter reads the folders at the time it is called. The second test covers the
 * error cases: a missing trusted folder, an empty one, and a certificate file that cannot be
 * parsed.
 */
package by.peltelin.crypto.cert.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.peltelin.crypto.cert.TestPki;

import java.io.File;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The directory storage: certificates in {@code certs/}, CRLs in {@code crls/} (CertStore "AvDir")
 * and trust anchors in {@code trusted/*.cer|*.crt}.
 */
class CertAndCRLStorageTest {

    private static final String ROOT = "CN=Store Root";

    @Test
    void findsCertificatesAndCrlsWrittenToTheFolder(@TempDir Path dir) throws Exception {
        KeyPair root = TestPki.rsa();
        // All three certificates use the root key pair as their subject keys; they differ only in
        // name, serial and CA flag.
        X509Certificate rootCert = TestPki.cert(ROOT, root, ROOT, root.getPrivate(), 1, -1, 10, true);
        X509Certificate user1 = TestPki.cert("CN=One", root, ROOT, root.getPrivate(), 2, -1, 10, false);
        X509Certificate user2 = TestPki.cert("CN=Two", root, ROOT, root.getPrivate(), 3, -1, 10, false);
        // The CRL revokes serial 3, the certificate user2; here it is only read back, not applied.
        X509CRL crl = TestPki.crl(ROOT, root.getPrivate(), 3);
        File store = dir.toFile();

        CertAndCRLStorage storage = new CertAndCRLStorage(store.getPath());
        // With no files yet, getCerts gives an empty list. getTrustedCerts, in the next test,
        // throws in the same situation.
        assertTrue(storage.getCerts().isEmpty());

        TestPki.write(new File(store, "certs"), "one.cer", user1.getEncoded());
        TestPki.write(new File(store, "certs"), "two.cer", user2.getEncoded());
        TestPki.write(new File(store, "crls"), "root.crl", crl.getEncoded());
        TestPki.write(new File(store, "trusted"), "root.crt", rootCert.getEncoded());
        // A .der file in trusted is not picked up: only root.crt is reported, although root.der
        // holds user1.
        TestPki.write(new File(store, "trusted"), "root.der", user1.getEncoded());

        // The lists are compared with their order, so user1 must come before user2.
        assertEquals(Arrays.asList(user1, user2), storage.getCerts());
        assertEquals(Arrays.asList(crl), storage.getCRLs());
        assertEquals(Arrays.asList(rootCert), storage.getTrustedCerts());
        assertEquals(rootCert, storage.getPKIXBuilderParameters().getTrustAnchors().iterator().next().getTrustedCert());

        // The two-argument constructor takes the certs and crls folders themselves, not their
        // common parent.
        CertAndCRLStorage split = new CertAndCRLStorage(new File(store, "certs").getPath(), new File(store, "crls").getPath());
        assertEquals(2, split.getCerts().size());
        assertEquals(1, split.getCRLs().size());
    }

    @Test
    void refusesStorageWithoutTrustAnchors(@TempDir Path dir) throws Exception {
        File store = dir.toFile();
        CertAndCRLStorage noTrusted = new CertAndCRLStorage(store.getPath());
        // With no trusted folder, getTrustedCerts throws instead of returning an empty list.
        assertThrows(CertAndCRLStorageRuntimeException.class, noTrusted::getTrustedCerts);

        new File(store, "trusted").mkdir();
        // An empty trusted folder gets past getTrustedCerts, but building PKIX parameters refuses
        // a set with no anchors.
        PKIXParametersException e = assertThrows(PKIXParametersException.class, noTrusted::getPKIXBuilderParameters);
        assertEquals("Trusted anchors cannot be empty", e.getMessage());

        // Three bytes that are not a certificate make getCerts throw rather than skip the file.
        TestPki.write(new File(store, "certs"), "junk.cer", new byte[] {1, 2, 3});
        assertThrows(CertAndCRLStorageRuntimeException.class, noTrusted::getCerts);
    }
}

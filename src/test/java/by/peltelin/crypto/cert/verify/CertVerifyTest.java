/*
 * Builds a one-level PKI on disk, made of a root, certificates it signed and a CRL revoking serial
 * 4, and checks the result code CertVerify gives in each case. The checks run twice over the same
 * files. The first run uses PKIXBuilderParametersGenerate fed by CertAndCRLStorage; the second
 * gives it an AvDir CertStore and the trust anchor directly. The CRL is then deleted and a new
 * verifier built, to show that a missing CRL gives its own code rather than a pass.
 */
package by.peltelin.crypto.cert.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.peltelin.certstore.AvCertStoreProvider;
import by.peltelin.certstore.dir.DirectoryCertStoreParameters;
import by.peltelin.crypto.cert.TestPki;
import by.peltelin.crypto.cert.storage.CertAndCRLStorage;
import by.peltelin.crypto.cert.storage.PKIXBuilderParametersGenerate;

import java.io.File;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.CertStore;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CertVerify over a directory store ({@code trusted/}, {@code certs/}, {@code crls/}) read through
 * CertAndCRLStorage and PKIXBuilderParametersGenerate, with revocation checking on.
 */
class CertVerifyTest {

    private static final String ROOT = "CN=Test Root,O=Test";

    @Test
    void verifiesChainsFromDirectoryStore(@TempDir Path dir) throws Exception {
        KeyPair root = TestPki.rsa();
        KeyPair user = TestPki.rsa();
        KeyPair other = TestPki.rsa();
        // The root is valid from ten days ago to a hundred days ahead, which covers every other
        // validity window here.
        X509Certificate rootCert = TestPki.cert(ROOT, root, ROOT, root.getPrivate(), 1, -10, 100, true);
        // All end-entity certificates share the user key pair; they differ in name, serial and
        // validity.
        X509Certificate good = TestPki.cert("CN=Good", user, ROOT, root.getPrivate(), 2, -1, 10, false);
        // Valid from five days ago to yesterday, so it has already expired.
        X509Certificate expired = TestPki.cert("CN=Expired", user, ROOT, root.getPrivate(), 3, -5, -1, false);
        X509Certificate revoked = TestPki.cert("CN=Revoked", user, ROOT, root.getPrivate(), 4, -1, 10, false);
        // Issued under a name and key that the trusted folder does not hold, so no path to a trust
        // anchor can be built.
        X509Certificate untrusted = TestPki.cert("CN=Stranger", user, "CN=Other Root", other.getPrivate(), 5, -1, 10, false);

        File store = dir.toFile();
        TestPki.write(new File(store, "trusted"), "root.cer", rootCert.getEncoded());
        // Only good is written to certs; expired, revoked and untrusted are passed straight to
        // verify.
        TestPki.write(new File(store, "certs"), "good.cer", good.getEncoded());
        // The CRL revokes serial 4, the certificate named Revoked.
        TestPki.write(new File(store, "crls"), "root.crl", TestPki.crl(ROOT, root.getPrivate(), 4).getEncoded());

        // The true argument turns on the revocation checks that the revoked and missing-CRL cases
        // depend on.
        CertVerify verify = new CertVerify(PKIXBuilderParametersGenerate.generate(new CertAndCRLStorage(store.getPath())), true);

        CertVerifyResult result = verify.verify(good);
        assertTrue(result.isCertValid());
        assertEquals(CertVerifyResult.AVCVR_CERT_VALID, result.getResultCode());
        // The result also reports the anchor at which the path ended.
        assertEquals(rootCert, result.getTrustAnchor().getTrustedCert());
        assertEquals(CertVerifyResult.AVCVR_CERT_EXPIRED, verify.verify(expired).getResultCode());
        assertEquals(CertVerifyResult.AVCVR_CERT_PATH_NOT_BUILT, verify.verify(untrusted).getResultCode());
        assertEquals(CertVerifyResult.AVCVR_CERT_REVOKED, verify.verify(revoked).getResultCode());

        // the same with the PKIX builder and validator searching the AvDir store itself
        CertStore avDir = CertStore.getInstance("AvDir", new DirectoryCertStoreParameters(store.getPath()), new AvCertStoreProvider());
        // The anchor is given directly here instead of read from trusted, so only certificates and
        // CRLs come from the AvDir store.
        CertVerify direct = new CertVerify(PKIXBuilderParametersGenerate.generate(avDir, Collections.singleton(new TrustAnchor(rootCert, null))), true);
        assertEquals(CertVerifyResult.AVCVR_CERT_VALID, direct.verify(good).getResultCode());
        assertEquals(CertVerifyResult.AVCVR_CERT_REVOKED, direct.verify(revoked).getResultCode());

        // without a CRL from the root the revocation status cannot be told
        new File(store, "crls/root.crl").delete();
        verify = new CertVerify(PKIXBuilderParametersGenerate.generate(new CertAndCRLStorage(store.getPath())), true);
        // Even the good certificate now gives REVOCATION_UNAVAILABLE, so a missing CRL is not
        // taken to mean not revoked.
        assertEquals(CertVerifyResult.AVCVR_REVOCATION_UNAVAILABLE, verify.verify(good).getResultCode());
    }
}

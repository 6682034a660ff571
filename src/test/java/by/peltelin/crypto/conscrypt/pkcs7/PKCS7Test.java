/*
 * Checks that PKCS7 parses, builds and verifies CMS SignedData produced by BouncyCastle. The setup
 * signs one fixed byte string with a signer certificate issued by a CA, includes both certificates
 * and the CA's CRL, and keeps two encodings: one that carries the content and one that is
 * detached. The tests parse these bytes and compare what PKCS7 lists with the inputs. They also
 * verify with and without supplied content, rebuild a message from parsed parts for BouncyCastle
 * to verify, and check that malformed input and messages lacking the signer certificate are
 * rejected.
 */
package by.peltelin.crypto.conscrypt.pkcs7;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.peltelin.crypto.conscrypt.TestPki;
import by.peltelin.crypto.conscrypt.util.ASN1FormatException;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CRLHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PKCS7Test {

    private static final byte[] DATA = "signed content".getBytes(StandardCharsets.UTF_8);

    private static X509Certificate ca;
    private static X509Certificate signer;
    private static X509CRL crl;
    private static byte[] attached;
    private static byte[] detached;

    @BeforeAll
    static void signedData() throws Exception {
        KeyPair caKeys = TestPki.keyPair();
        KeyPair signerKeys = TestPki.keyPair();
        ca = TestPki.cert("CN=Test CA", caKeys, null, null, true);
        signer = TestPki.cert("CN=Signer", signerKeys, ca, caKeys, false);
        crl = TestPki.crl(ca, caKeys);
        // One generator with one signer, two certificates and one CRL produces both encodings, so
        // the two differ only in whether the content is encapsulated.
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(TestPki.signer(signerKeys), signer));
        gen.addCertificates(new JcaCertStore(Arrays.asList(signer, ca)));
        gen.addCRL(new JcaX509CRLHolder(crl));
        // The second argument of generate decides encapsulation: true embeds DATA, and false
        // leaves the message detached.
        attached = gen.generate(new CMSProcessableByteArray(DATA), true).getEncoded();
        detached = gen.generate(new CMSProcessableByteArray(DATA), false).getEncoded();
    }

    @Test
    void parsesListsAndVerifiesAttachedContent() throws Exception {
        PKCS7 p7 = new PKCS7(attached);
        assertEquals(PKCS7ContentType.PKCS7_SIGNED_DATA.getOid(), p7.getType().getOid());
        assertFalse(p7.isDetached());
        assertEquals(PKCS7ContentType.PKCS7_DATA.getOid(), p7.getContentInfo().getContentType().getOid());
        assertArrayEquals(DATA, p7.getContentInfo().getContent());
        // The certificates are compared as sets, so the assertion does not depend on the order in
        // which they come back.
        assertEquals(new HashSet<>(Arrays.asList(signer, ca)), new HashSet<>(Arrays.asList(p7.getCertificates())));
        assertEquals(Arrays.asList(crl), Arrays.asList(p7.getCrls()));
        assertEquals(1, p7.getSignerInfos().length);
        // getCertificate picks, from the message's own certificates, the one that matches the
        // given signer info.
        assertEquals(signer, p7.getCertificate(p7.getSignerInfos()[0]));
        // With the content embedded, verify() needs no argument and returns the single signer info
        // that verified.
        assertEquals(1, p7.verify().length);
    }

    @Test
    void verifiesDetachedContent() throws Exception {
        PKCS7 p7 = new PKCS7(detached);
        assertTrue(p7.isDetached());
        SignerInfo si = p7.getSignerInfos()[0];
        // assertSame shows that verify returns the very SignerInfo objects the message holds, not
        // copies.
        assertSame(si, p7.verify(DATA)[0]);
        // Content that does not match what was signed gives null rather than an exception.
        assertNull(p7.verify("other content".getBytes(StandardCharsets.UTF_8)));
        assertSame(si, p7.verifyDetached(si));
        // A detached message carries no content to check, so the no-argument verify throws.
        assertThrows(PKCS7Exception.class, () -> p7.verify());
    }

    @Test
    void buildsAndReencodes() throws Exception {
        PKCS7 parsed = new PKCS7(attached);
        // The message is reassembled from the parsed content info, certificates, CRLs and signer
        // infos, so the re-encoded signer info must still match what was signed for BouncyCastle's
        // check below to pass.
        PKCS7 built = new PKCS7(PKCS7ContentType.PKCS7_SIGNED_DATA, parsed.getContentInfo(), false,
                parsed.getCertificates(), parsed.getCrls(), parsed.getSignerInfos());
        CMSSignedData cms = new CMSSignedData(built.getEncoded());
        SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
        assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signer)));
        assertEquals(1, new PKCS7(built.getEncoded()).verify().length);

        // The constructor that takes only certificates and CRLs yields a message with no signers,
        // and both lists survive an encode-and-parse round trip.
        PKCS7 certsOnly = new PKCS7(new PKCS7(new X509Certificate[] { signer, ca }, new X509CRL[] { crl }).getEncoded());
        assertEquals(2, certsOnly.getCertificates().length);
        assertEquals(1, certsOnly.getCrls().length);
        assertEquals(0, certsOnly.getSignerInfos().length);
    }

    @Test
    void rejectsWhatItCannotParseOrCheck() throws Exception {
        // A short byte array that is not a PKCS#7 structure is rejected with ASN1FormatException,
        // not PKCS7Exception.
        assertThrows(ASN1FormatException.class, () -> new PKCS7(new byte[] { 2, 1, 5 }));
        PKCS7 parsed = new PKCS7(attached);
        // This keeps the content and the signer infos but supplies an empty certificate array, so
        // verify has no certificate for the signer and throws.
        PKCS7 withoutCerts = new PKCS7(parsed.getContentInfo(), new X509Certificate[0], parsed.getSignerInfos());
        assertThrows(PKCS7Exception.class, () -> withoutCerts.verify());
    }
}

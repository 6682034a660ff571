/*
 * Checks how X509AttributeCertificate reads, verifies signatures and builds paths, using a version
 * 2 attribute certificate built by BouncyCastle. The setup issues an attribute authority
 * certificate and a holder certificate from a test root. The authority then signs an attribute
 * certificate with one attribute under ROLE, serial SERIAL and a fixed validity window, and its
 * DER bytes are kept. The tests parse those bytes from DER and PEM, compare fields and encodings,
 * and check that only the authority's key verifies the signature. They also run CertVerify with
 * the authority as intermediate and the root as anchor under different sets of CRLs.
 */
package by.peltelin.crypto.conscrypt.x509.x509at;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import by.peltelin.crypto.conscrypt.AvProvider;
import by.peltelin.crypto.conscrypt.OpenSSLX509CertificateFactory;
import by.peltelin.crypto.conscrypt.TestPki;
import by.peltelin.crypto.conscrypt.cert.verify.CertVerify;
import by.peltelin.crypto.conscrypt.cert.verify.CertVerifyResult;
import by.peltelin.crypto.conscrypt.cert.verify.VerifyParams;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.AttributeCertificateHolder;
import org.bouncycastle.cert.AttributeCertificateIssuer;
import org.bouncycastle.cert.X509v2AttributeCertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class X509AttributeCertificateTest {

    private static final String ROLE = "2.5.4.72";
    private static final BigInteger SERIAL = BigInteger.valueOf(77);

    private static KeyPair rootKeys;
    private static KeyPair aaKeys;
    private static X509Certificate root;
    private static X509Certificate aa;
    private static Date notBefore;
    private static Date notAfter;
    /**
     * Holds the DER encoding of the attribute certificate; each test parses its own copy from
     * these bytes.
     */
    private static byte[] der;

    @BeforeAll
    static void attributeCertificate() throws Exception {
        rootKeys = TestPki.keyPair();
        aaKeys = TestPki.keyPair();
        root = TestPki.cert("CN=Test Root", rootKeys, null, null, true);
        // Its subject becomes the attribute certificate's issuer name, and its key pair signs the
        // attribute certificate.
        aa = TestPki.cert("CN=Attribute Authority,O=Test", aaKeys, root, rootKeys, false);
        // The holder certificate only fills the holder field and is not kept after setup.
        X509Certificate holder = TestPki.cert("CN=Holder", TestPki.keyPair(), root, rootKeys, false);
        // The time is cut to whole seconds because encoded certificate times carry no
        // milliseconds; for example, 12345 ms becomes 12000 ms, so getNotBefore and getNotAfter
        // read back equal to these Dates.
        long now = System.currentTimeMillis() / 1000 * 1000;
        notBefore = new Date(now - TestPki.DAY);
        notAfter = new Date(now + 30 * TestPki.DAY);
        // The issuer is named by re-parsing aa's subject DER, so getIssuerDN must equal aa's
        // subject principal exactly.
        X509v2AttributeCertificateBuilder b = new X509v2AttributeCertificateBuilder(
                new AttributeCertificateHolder(new JcaX509CertificateHolder(holder)),
                new AttributeCertificateIssuer(X500Name.getInstance(aa.getSubjectX500Principal().getEncoded())),
                SERIAL, notBefore, notAfter);
        // This adds one attribute with a single UTF8 string value, and readsDerAndPem expects
        // exactly one attribute back.
        b.addAttribute(new ASN1ObjectIdentifier(ROLE), new DERUTF8String("operator"));
        der = b.build(TestPki.signer(aaKeys)).getEncoded();
        // The provider is looked up by name before adding, so setup does not put a second instance
        // into the JVM's provider list.
        if (Security.getProvider("AvAndroidProvider") == null) {
            Security.addProvider(new AvProvider());
        }
    }

    @Test
    void readsDerAndPem() throws Exception {
        X509AttributeCertificate ac = X509AttributeCertificate.fromX509DerInputStream(new ByteArrayInputStream(der));
        assertEquals("operator", ac.getFirstAttributeValueAsString(ROLE));
        assertEquals(1, ac.getAllAttributes().size());
        assertEquals(aa.getSubjectX500Principal(), ac.getIssuerDN());
        assertEquals(SERIAL, ac.getSerialNumber());
        assertEquals(notBefore, ac.getNotBefore());
        assertEquals(notAfter, ac.getNotAfter());
        // Verification succeeds with the authority's public key; the wrong-key case is covered in
        // rejectsBadInputAndWrongKey.
        ac.verify(aaKeys.getPublic());

        StringWriter pem = new StringWriter();
        try (PemWriter writer = new PemWriter(pem)) {
            // The same DER is wrapped under the ATTRIBUTE CERTIFICATE label, so the PEM reader
            // gets identical bytes after base64 decoding.
            writer.writeObject(new PemObject("ATTRIBUTE CERTIFICATE", der));
        }
        X509AttributeCertificate fromPem = X509AttributeCertificate.fromX509PemInputStream(
                new ByteArrayInputStream(pem.toString().getBytes("US-ASCII")));
        // The objects read from DER and from PEM compare equal, and getEncoded returns the
        // original DER unchanged.
        assertEquals(ac, fromPem);
        assertArrayEquals(der, fromPem.getEncoded());
    }

    @Test
    void equalCopiesHashAlike() throws Exception {
        // Two separate parses of the same bytes must share a hash code, matching their equality in
        // readsDerAndPem.
        assertEquals(X509AttributeCertificate.fromX509DerInputStream(new ByteArrayInputStream(der)).hashCode(),
                X509AttributeCertificate.fromX509DerInputStream(new ByteArrayInputStream(der)).hashCode());
    }

    @Test
    void rejectsBadInputAndWrongKey() throws Exception {
        X509AttributeCertificate ac = X509AttributeCertificate.fromX509DerInputStream(new ByteArrayInputStream(der));
        // The root's key did not sign the attribute certificate, so verify throws
        // SignatureException.
        assertThrows(SignatureException.class, () -> ac.verify(rootKeys.getPublic()));
        // Malformed bytes surface as the certificate factory's ParsingException.
        assertThrows(OpenSSLX509CertificateFactory.ParsingException.class,
                () -> X509AttributeCertificate.fromX509DerInputStream(new ByteArrayInputStream(new byte[] { 2, 1, 5 })));
    }

    @Test
    void certVerifyChecksItAgainstTheIssuerChain() throws Exception {
        X509AttributeCertificate ac = X509AttributeCertificate.fromX509DerInputStream(new ByteArrayInputStream(der));
        X509CRL rootCrl = TestPki.crl(root, rootKeys);
        VerifyParams params = new VerifyParams();
        params.setFlags(VerifyParams.VerifyFlags.CRL_CHECK);
        params.setDate(new Date());
        // The authority is the only intermediate offered and the root the only anchor, which gives
        // the path from aa to root.
        X509Certificate[] certs = { aa };
        X509Certificate[] trusted = { root };

        // There is one CRL per issuer: the root's covers aa, and aa's covers the attribute
        // certificate. The check date passed to verify is the current time.
        CertVerifyResult result = new CertVerify(certs, new X509CRL[] { rootCrl, TestPki.crl(aa, aaKeys) }, trusted, params)
                .verify(ac, new Date());
        assertEquals(CertVerifyResult.AVCVR_CERT_VALID, result.getResultCode());
        // The path starts at the authority certificate, because the attribute certificate is not
        // itself an X509Certificate in the path.
        assertEquals(aa, result.getCertPath().getCertificates().get(0));
        // The setup is the same, but aa's CRL now lists SERIAL, so the attribute certificate is
        // reported revoked.
        assertEquals(CertVerifyResult.AVCVR_CERT_REVOKED,
                new CertVerify(certs, new X509CRL[] { rootCrl, TestPki.crl(aa, aaKeys, SERIAL) }, trusted, params)
                        .verify(ac, new Date()).getResultCode());
        // With only the root's CRL, no CRL covers what aa issued, and CRL_CHECK reports revocation
        // unavailable.
        assertEquals(CertVerifyResult.AVCVR_REVOCATION_UNAVAILABLE,
                new CertVerify(certs, new X509CRL[] { rootCrl }, trusted, params).verify(ac, new Date()).getResultCode());
        // With only the root in the certificate pool, the authority named as issuer cannot be
        // found, so no path is built.
        assertEquals(CertVerifyResult.AVCVR_CERT_PATH_NOT_BUILT,
                new CertVerify(new X509Certificate[] { root }, new X509CRL[0], trusted, params).verify(ac, new Date()).getResultCode());
    }
}

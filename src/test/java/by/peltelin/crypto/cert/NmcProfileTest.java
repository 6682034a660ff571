/*
 * Checks the NMC-profile variants of X.509 extensions, and a CRL whose dates are written as
 * GeneralizedTime. It compares DER bytes directly and parses them back with the JDK's internal DER
 * classes to read tags in order. The signed CRL is also round-tripped through the standard
 * CertificateFactory, to show that the custom encoding can still be parsed and verified. Key usage
 * generation is checked against the algorithm names returned by small PublicKey stubs.
 */
package by.peltelin.crypto.cert;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import by.peltelin.crypto.AvPKIExtensions;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.AuthorityKeyIdentifierExtension;
import sun.security.x509.CRLExtensions;
import sun.security.x509.KeyIdentifier;
import sun.security.x509.X500Name;

/**
 * NMC-profile extensions and a CRL with GeneralizedTime dates built from NMC entries.
 */
class NmcProfileTest {

    @Test
    void extensionsEncodeTheNmcWay() throws Exception {
        // cA FALSE is written out, where the JDK leaves the default away (30 00)
        BasicConstraintsExtensionNmc endEntity = new BasicConstraintsExtensionNmc(false, false, -1);
        // A SEQUENCE of length 3 holding BOOLEAN FALSE (01 01 00); no path length is written
        // because -1 is given.
        assertArrayEquals(new byte[] {0x30, 0x03, 0x01, 0x01, 0x00}, endEntity.getExtensionValue());
        BasicConstraintsExtensionNmc ca = new BasicConstraintsExtensionNmc(true, true, 2);
        // For a CA: BOOLEAN TRUE (01 01 FF), then INTEGER 2 (02 01 02) as the path length.
        assertArrayEquals(new byte[] {0x30, 0x06, 0x01, 0x01, (byte) 0xff, 0x02, 0x01, 0x02}, ca.getExtensionValue());
        DerOutputStream out = new DerOutputStream();
        endEntity.encode(out);
        // The whole extension is parsed back, and its first element, the identifier, is the basic
        // constraints OID 2.5.29.19.
        DerValue ext = new DerValue(out.toByteArray());
        assertEquals("2.5.29.19", ext.data.getOID().toString());

        KeyIdentifier kid = new KeyIdentifier(new byte[] {1, 2, 3, 4});
        AuthorityKeyIdentifierExtensionNmc aki = new AuthorityKeyIdentifierExtensionNmc(kid, null, null);
        assertEquals(AvPKIExtensions.NmcAuthorityKeyId, aki.getExtensionId());
        // The NMC authority key identifier has its own extension id but the same value bytes as
        // the JDK's extension built from the same key id.
        assertArrayEquals(new AuthorityKeyIdentifierExtension(kid, null, null).getExtensionValue(), aki.getExtensionValue());

        KeyCardExtension keyCard = new KeyCardExtension(ObjectIdentifier.of("1.2.3"));
        assertEquals(AvPKIExtensions.AvCmKeyCard, keyCard.getExtensionId());
        // The key card value holds the OID's dotted text as a BMPString.
        assertEquals("1.2.3", new DerValue(keyCard.getExtensionValue()).getBMPString());

        // validity dates are GeneralizedTime also before 2050, where the JDK writes UTCTime
        DerOutputStream validity = new DerOutputStream();
        // Both dates come from inside the one encoded SEQUENCE and are read in order, notBefore
        // first.
        new CertificateValidityGeneralizedTime(new Date(0), new Date()).encode(validity);
        DerInputStream dates = new DerValue(validity.toByteArray()).data;
        assertEquals(DerValue.tag_GeneralizedTime, dates.getDerValue().tag);
        assertEquals(DerValue.tag_GeneralizedTime, dates.getDerValue().tag);

        // key usage follows the key algorithm and the role
        assertArrayEquals(new boolean[] {true, false, false, false, false},
                Arrays.copyOf(KeyUsageExtensionGenerate.genKeyUsageExtension(key("Bds"), false).getBits(), 5));
        // Bits follow the X.509 order: digitalSignature, nonRepudiation, keyEncipherment,
        // dataEncipherment, keyAgreement. Bdh gets bits 2 and 4, and BdsProBdh gets those plus bit
        // 0.
        assertArrayEquals(new boolean[] {false, false, true, false, true},
                Arrays.copyOf(KeyUsageExtensionGenerate.genKeyUsageExtension(key("Bdh"), false).getBits(), 5));
        assertArrayEquals(new boolean[] {true, false, true, false, true},
                Arrays.copyOf(KeyUsageExtensionGenerate.genKeyUsageExtension(key("BdsProBdh"), false).getBits(), 5));
        // With the CA flag, a Bds key gets only keyCertSign and cRLSign, bits 5 and 6, among the
        // first seven.
        assertArrayEquals(new boolean[] {false, false, false, false, false, true, true},
                Arrays.copyOf(KeyUsageExtensionGenerate.genKeyUsageExtension(key("Bds"), true).getBits(), 7));
        // An algorithm name not handled gives null, not an empty extension.
        assertNull(KeyUsageExtensionGenerate.genKeyUsageExtension(key("RSA"), false));
    }

    /**
     * Only getAlgorithm returns a value; the format and the encoding are null.
     */
    private static PublicKey key(String algorithm) {
        return new PublicKey() {
            public String getAlgorithm() {
                return algorithm;
            }

            public String getFormat() {
                return null;
            }

            public byte[] getEncoded() {
                return null;
            }
        };
    }

    @Test
    void signsAndVerifiesCrlWithNmcEntries() throws Exception {
        KeyPair issuer = TestPki.rsa();
        Date thisUpdate = new Date();
        Date nextUpdate = new Date(thisUpdate.getTime() + TestPki.DAY);
        // The entries are given with serial 7 first, but the encoded list below starts with serial
        // 3, so the given order is not kept.
        X509CRLEntry[] entries = {
            new X509CrlEntryNmcImpl(BigInteger.valueOf(7), thisUpdate),
            new X509CrlEntryNmcImpl(BigInteger.valueOf(3), thisUpdate)
        };
        CRLExtensions exts = new CRLExtensions();
        // The CRL number 5 is set under the name "CRLNumber"; the parsed CRL finds it by
        // NmcCrlNumberId.
        exts.set("CRLNumber", new CrlNumberExtensionNmc(5));
        X509CrlNmcImpl crl = new X509CrlNmcImpl(new X500Name("CN=NMC CA"), thisUpdate, nextUpdate, entries, exts);
        crl.sign(issuer.getPrivate(), "SHA256withRSA", null);
        // Verifying right after signing checks the object in memory; the parse below checks the
        // encoded bytes.
        crl.verify(issuer.getPublic());

        X509CRL parsed = (X509CRL) CertificateFactory.getInstance("X.509")
                .generateCRL(new ByteArrayInputStream(crl.getEncoded()));
        parsed.verify(issuer.getPublic());
        assertNotNull(parsed.getRevokedCertificate(BigInteger.valueOf(3)));
        assertNotNull(parsed.getRevokedCertificate(BigInteger.valueOf(7)));
        assertNotNull(parsed.getExtensionValue(AvPKIExtensions.NmcCrlNumberId.toString()));
        // Compared in whole seconds, since the parsed date need not keep the milliseconds of
        // thisUpdate.
        assertEquals(thisUpdate.getTime() / 1000, parsed.getThisUpdate().getTime() / 1000);

        // tbsCertList: version, signature, issuer, then thisUpdate, nextUpdate and each
        // revocationDate as GeneralizedTime
        DerInputStream tbs = new DerValue(crl.getTBSCertList()).data;
        // Each getDerValue call consumes one element, so these three reads must come before the
        // date reads.
        tbs.getDerValue();
        tbs.getDerValue();
        tbs.getDerValue();
        assertEquals(DerValue.tag_GeneralizedTime, tbs.getDerValue().tag);
        assertEquals(DerValue.tag_GeneralizedTime, tbs.getDerValue().tag);
        // The next element is the list of revoked certificates. This opens its first entry, whose
        // serial must be read before its revocation date.
        DerInputStream entry = tbs.getDerValue().data.getDerValue().data;
        assertEquals(BigInteger.valueOf(3), entry.getBigInteger());
        assertEquals(DerValue.tag_GeneralizedTime, entry.getDerValue().tag);

        // The public key of a freshly generated pair does not match the signer, so verify throws
        // SignatureException.
        assertThrows(SignatureException.class, () -> crl.verify(TestPki.rsa().getPublic()));
    }
}

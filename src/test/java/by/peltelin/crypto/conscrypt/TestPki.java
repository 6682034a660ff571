/*
 * Makes 256-bit EC key pairs, and uses Bouncy Castle builders to make certificates and CRLs signed
 * with SHA256withECDSA, converted to JCA types for tests. Serial numbers come from one shared
 * atomic counter, so certificates made in the same JVM run get distinct serials, even across
 * threads. A null issuer makes a certificate self-signed; otherwise the issuer's subject name and
 * key pair are used.
 */
package by.peltelin.crypto.conscrypt;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test certificates, CRLs and keys made on the spot (EC P-256).
 */
public final class TestPki {

    /**
     * One day in milliseconds, as a long, so that offsets such as 365 * DAY do not overflow int.
     */
    public static final long DAY = 24L * 3600 * 1000;

    /**
     * Starts at 1000; incrementAndGet makes the first serial 1001, and no value repeats within a
     * run.
     */
    private static final AtomicLong SERIAL = new AtomicLong(1000);

    private TestPki() {
    }

    public static KeyPair keyPair() throws GeneralSecurityException {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        // Asks only for a 256-bit size, leaving the choice of curve to the provider's default for
        // that size.
        kpg.initialize(256);
        return kpg.generateKeyPair();
    }

    public static ContentSigner signer(KeyPair keys) throws Exception {
        // Builds a new ContentSigner from the given private key on each call.
        return new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate());
    }

    /** A certificate valid from..to; self-signed when issuer is null. */
    public static X509Certificate cert(String subject, KeyPair keys, X509Certificate issuer, KeyPair issuerKeys,
            boolean ca, Date from, Date to) throws Exception {
        // For a self-signed certificate the issuer name is the subject. Otherwise it is copied
        // from the issuer certificate's encoded subject, so the two names match byte for byte.
        X500Name issuerName = issuer == null ? new X500Name(subject)
                : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuerName, BigInteger.valueOf(SERIAL.incrementAndGet()),
                from, to, new X500Name(subject), keys.getPublic());
        // Only CAs get extensions: basicConstraints with cA true, and keyUsage with keyCertSign
        // and cRLSign, both critical.
        if (ca) {
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        }
        // The issuer's keys sign unless issuer is null; in that case the subject's own keys sign,
        // and issuerKeys is ignored.
        return new JcaX509CertificateConverter().getCertificate(b.build(signer(issuer == null ? keys : issuerKeys)));
    }

    public static X509Certificate cert(String subject, KeyPair keys, X509Certificate issuer, KeyPair issuerKeys, boolean ca)
            throws Exception {
        long now = System.currentTimeMillis();
        // The default validity runs from 60 days ago to 365 days ahead.
        return cert(subject, keys, issuer, issuerKeys, ca, new Date(now - 60 * DAY), new Date(now + 365 * DAY));
    }

    /** A CRL of the issuer, current for a week, revoking the given serials a day ago. */
    public static X509CRL crl(X509Certificate issuer, KeyPair issuerKeys, BigInteger... revoked) throws Exception {
        long now = System.currentTimeMillis();
        // The issuer certificate supplies only the name; thisUpdate is a day ago and nextUpdate a
        // week ahead.
        X509v2CRLBuilder b = new X509v2CRLBuilder(X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded()),
                new Date(now - DAY));
        b.setNextUpdate(new Date(now + 7 * DAY));
        for (BigInteger serial : revoked) {
            // Every entry gets the reason keyCompromise and the same date a day ago; with no
            // serials the CRL has no entries.
            b.addCRLEntry(serial, new Date(now - DAY), CRLReason.keyCompromise);
        }
        // Signed with the issuer's keys; nothing checks that they match the issuer certificate.
        return new JcaX509CRLConverter().getCRL(b.build(signer(issuerKeys)));
    }
}

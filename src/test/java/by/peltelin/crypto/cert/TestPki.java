/*
 * Builds RSA keys, certificates and CRLs with the JDK's internal X.509 classes, and writes encoded
 * bytes to files, for tests that need a small PKI on disk. Dates are offsets in whole days,
 * through DAY, from the clock reading taken in each call. Every object is signed with
 * SHA256withRSA by the private key the caller passes, so passing a subject's own private key makes
 * the certificate self-signed. Nothing is cached, and each call creates new objects.
 */
package by.peltelin.crypto.cert;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;

import sun.security.x509.AlgorithmId;
import sun.security.x509.BasicConstraintsExtension;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateExtensions;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.KeyUsageExtension;
import sun.security.x509.X500Name;
import sun.security.x509.X509CRLEntryImpl;
import sun.security.x509.X509CRLImpl;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

/**
 * Test certificates and CRLs made with the JDK's X.509 classes (RSA, SHA256withRSA).
 */
public class TestPki {

    /**
     * One day in milliseconds. The long literal keeps this product, and the day arithmetic that
     * uses it, in long.
     */
    public static final long DAY = 24L * 3600 * 1000;

    public static KeyPair rsa() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        // 1024-bit RSA keys; each call generates a new pair.
        kpg.initialize(1024);
        return kpg.generateKeyPair();
    }

    /** A certificate valid from now+fromDays to now+toDays, CA certificates with keyCertSign and cRLSign. */
    public static X509Certificate cert(String subject, KeyPair subjectKeys, String issuer, PrivateKey issuerKey,
            long serial, int fromDays, int toDays, boolean ca) throws Exception {
        // Read once, so that notBefore and notAfter are offsets from the same instant.
        long now = System.currentTimeMillis();
        X509CertInfo info = new X509CertInfo();
        info.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));
        // The serial is whatever the caller gives; nothing here checks that serials are unique.
        info.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber(BigInteger.valueOf(serial)));
        // The same SHA256withRSA name is used by sign below.
        info.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(AlgorithmId.get("SHA256withRSA")));
        info.set(X509CertInfo.SUBJECT, new X500Name(subject));
        info.set(X509CertInfo.ISSUER, new X500Name(issuer));
        info.set(X509CertInfo.KEY, new CertificateX509Key(subjectKeys.getPublic()));
        // fromDays * DAY is computed in long. Negative values place dates in the past, so fromDays
        // -1 and toDays 10 give validity from yesterday to ten days ahead.
        info.set(X509CertInfo.VALIDITY, new CertificateValidity(new Date(now + fromDays * DAY), new Date(now + toDays * DAY)));
        // Certificates that are not CAs get no extensions at all: no basic constraints and no key
        // usage.
        if (ca) {
            CertificateExtensions exts = new CertificateExtensions();
            // Critical, with cA true; -1 means no path length limit.
            exts.set(BasicConstraintsExtension.NAME, new BasicConstraintsExtension(true, true, -1));
            KeyUsageExtension ku = new KeyUsageExtension();
            ku.set(KeyUsageExtension.KEY_CERTSIGN, true);
            ku.set(KeyUsageExtension.CRL_SIGN, true);
            exts.set(KeyUsageExtension.NAME, ku);
            info.set(X509CertInfo.EXTENSIONS, exts);
        }
        X509CertImpl cert = new X509CertImpl(info);
        // The issuer's private key signs, so passing the subject's own key makes the certificate
        // self-signed.
        cert.sign(issuerKey, "SHA256withRSA");
        return cert;
    }

    /** A CRL valid from yesterday to next week that revokes the given serial numbers. */
    public static X509CRL crl(String issuer, PrivateKey issuerKey, long... serials) throws Exception {
        // Every date comes from this one instant: revocation and thisUpdate are a day ago, and
        // nextUpdate is seven days ahead.
        long now = System.currentTimeMillis();
        X509CRLEntry[] entries = new X509CRLEntry[serials.length];
        // With no serials the loop does not run, and the CRL has an empty entries array.
        for (int i = 0; i < serials.length; i++) {
            entries[i] = new X509CRLEntryImpl(BigInteger.valueOf(serials[i]), new Date(now - DAY));
        }
        X509CRLImpl crl = new X509CRLImpl(new X500Name(issuer), new Date(now - DAY), new Date(now + 7 * DAY), entries);
        crl.sign(issuerKey, "SHA256withRSA");
        return crl;
    }

    public static void write(File dir, String name, byte[] data) throws IOException {
        // Creates the directory and any missing parents. The result is not checked, so a failure
        // shows up as an exception from FileOutputStream.
        dir.mkdirs();
        // Overwrites any file of the same name; try-with-resources closes the stream even if write
        // throws.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
    }
}

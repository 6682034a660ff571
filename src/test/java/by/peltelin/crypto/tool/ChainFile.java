/*
 * Builds X.509 v3 test certificates signed with SHA256withRSA and writes certificates-only PKCS#7
 * files. cert fills a certificate info structure, adds a subject key identifier computed from the
 * subject key and, for CAs, basic constraints, then signs it. p7b wraps certificates and CRLs in a
 * SignedData with no signers and writes its DER, which is the input the import test hands to the
 * tool.
 */
package by.peltelin.crypto.tool;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.SignerInfo;
import sun.security.util.DerOutputStream;
import sun.security.x509.AlgorithmId;
import sun.security.x509.BasicConstraintsExtension;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateExtensions;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.KeyIdentifier;
import sun.security.x509.SubjectKeyIdentifierExtension;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

/**
 * Certificates with subject key identifiers, signed by RSA test CAs, and the .p7b files AvSCImport reads.
 */
final class ChainFile {

    /**
     * Static helpers only.
     */
    private ChainFile() {
    }

    /**
     * issuerKey must be an RSA private key, since signing is fixed to SHA256withRSA; the subject
     * key may be of any algorithm.
     */
    static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey issuerKey, boolean ca,
            long serial) throws Exception {
        long now = System.currentTimeMillis();
        X509CertInfo info = new X509CertInfo();
        info.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));
        info.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber(BigInteger.valueOf(serial)));
        info.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(AlgorithmId.get("SHA256withRSA")));
        info.set(X509CertInfo.SUBJECT, new X500Name(subject));
        info.set(X509CertInfo.ISSUER, new X500Name(issuer));
        info.set(X509CertInfo.KEY, new CertificateX509Key(key));
        // Valid from one day before to one day after now: 86400000 ms is 24 hours, so clocks
        // skewed by less than a day still accept it.
        info.set(X509CertInfo.VALIDITY, new CertificateValidity(new Date(now - 86400000L), new Date(now + 86400000L)));
        CertificateExtensions exts = new CertificateExtensions();
        // The identifier is computed from the subject public key, so each key gets its own.
        exts.set(SubjectKeyIdentifierExtension.NAME,
                new SubjectKeyIdentifierExtension(new KeyIdentifier(key).getIdentifier()));
        // Non-CA certificates get no basic constraints extension, which is why getBasicConstraints
        // returns -1 for them.
        if (ca) {
            // Critical, CA true, and -1 for no path length limit.
            exts.set(BasicConstraintsExtension.NAME, new BasicConstraintsExtension(true, true, -1));
        }
        info.set(X509CertInfo.EXTENSIONS, exts);
        X509CertImpl cert = new X509CertImpl(info);
        cert.sign(issuerKey, "SHA256withRSA");
        return cert;
    }

    static File p7b(File file, X509Certificate[] certs, X509CRL... crls) throws Exception {
        // Degenerate SignedData: no digest algorithms, no signer infos and a data content with no
        // content, carrying only certificates and CRLs; crls may be empty.
        PKCS7 p7 = new PKCS7(new AlgorithmId[0], new ContentInfo(ContentInfo.DATA_OID, null), certs, crls,
                new SignerInfo[0]);
        DerOutputStream out = new DerOutputStream();
        // Writes the SignedData content info as DER.
        p7.encodeSignedData(out);
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }
}

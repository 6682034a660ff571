/*
 * Signs every certificate and CRL with the root's own EC key under SHA256withECDSA, building a new
 * signer from rootKeys on each call. The constructor finishes the self-signed root (serial 1,
 * valid from one day back for 3650 days, a CA allowed to sign certificates and CRLs) before it
 * calls publishCrl, because each CRL names that root as its issuer and authority key; the first
 * CRL is number 1 and has no entries. Leaf serials start at 2 and rise under the lock in
 * leafBuilder, so two issuers running at once never get the same serial. Each new CRL lists every
 * serial in the insertion-ordered revoked map with reason keyCompromise and is valid from a minute
 * back for seven days; revoke and getCrl share one lock, so a reader never sees a CRL while it is
 * being replaced.
 */
package by.peltelin.stub.fiscalserver;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the national PKI behind the fiscal server: a test root CA (EC P-256) made at
 * start, which issues TLS server and token certificates and keeps its own CRL. Each revocation
 * publishes a new CRL with the next CRL number.
 */
public class TestPki {
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";

    private final KeyPair rootKeys;
    private final X509Certificate rootCertificate;
    private final Map<BigInteger, Date> revoked = new LinkedHashMap<>();
    private long nextSerial = 2;
    private long crlNumber;
    private X509CRL crl;

    public TestPki(String name) throws Exception {
        rootKeys = generateKeyPair();
        X500Name subject = new X500Name("CN=" + name);
        Date now = new Date();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.ONE,
                new Date(now.getTime() - DAY), new Date(now.getTime() + 3650 * DAY), subject, rootKeys.getPublic());
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(rootKeys.getPublic()));
        rootCertificate = new JcaX509CertificateConverter().getCertificate(builder.build(signer()));
        publishCrl();
    }

    public static KeyPair generateKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    public X509Certificate getRootCertificate() {
        return rootCertificate;
    }

    /**
     * Writes the root key and certificate as PKCS#12, for a stand-in that issues certificates of
     * this PKI itself (the software token's softtoken.ca).
     */
    public void saveRootKeyStore(java.nio.file.Path file, char[] password) throws Exception {
        java.security.KeyStore store = java.security.KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("root", rootKeys.getPrivate(), password, new java.security.cert.Certificate[]{rootCertificate});
        try (java.io.OutputStream out = java.nio.file.Files.newOutputStream(file)) {
            store.store(out, password);
        }
    }

    public synchronized X509CRL getCrl() {
        return crl;
    }

    /**
     * A TLS server certificate for 127.0.0.1 and localhost.
     */
    public X509Certificate issueServerCertificate(PublicKey key) throws Exception {
        X509v3CertificateBuilder builder = leafBuilder(new X500Name("CN=localhost"), key, new Date(System.currentTimeMillis() + 365 * DAY));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyAgreement));
        builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost")}));
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer()));
    }

    /**
     * A signing certificate with the given subject and extra non-critical extensions (OID to DER
     * extension value).
     */
    public X509Certificate issueCertificate(String subject, PublicKey key, Date notAfter,
                                            Map<String, byte[]> extensions) throws Exception {
        X509v3CertificateBuilder builder = leafBuilder(new X500Name(subject), key, notAfter);
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        for (Map.Entry<String, byte[]> extension : extensions.entrySet()) {
            builder.addExtension(new org.bouncycastle.asn1.ASN1ObjectIdentifier(extension.getKey()), false, extension.getValue());
        }
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer()));
    }

    public synchronized void revoke(X509Certificate certificate) throws Exception {
        revoked.put(certificate.getSerialNumber(), new Date());
        publishCrl();
    }

    private synchronized X509v3CertificateBuilder leafBuilder(X500Name subject, PublicKey key, Date notAfter) throws Exception {
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(rootCertificate,
                BigInteger.valueOf(nextSerial++), new Date(System.currentTimeMillis() - DAY), notAfter, subject, key);
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        builder.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(rootCertificate));
        builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(key));
        return builder;
    }

    private void publishCrl() throws Exception {
        Date now = new Date();
        X509v2CRLBuilder builder = new JcaX509v2CRLBuilder(rootCertificate, new Date(now.getTime() - 60000));
        builder.setNextUpdate(new Date(now.getTime() + 7 * DAY));
        for (Map.Entry<BigInteger, Date> entry : revoked.entrySet()) {
            builder.addCRLEntry(entry.getKey(), entry.getValue(), CRLReason.keyCompromise);
        }
        builder.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(++crlNumber)));
        builder.addExtension(Extension.authorityKeyIdentifier, false,
                new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(rootCertificate));
        crl = new JcaX509CRLConverter().getCRL(builder.build(signer()));
    }

    private ContentSigner signer() throws Exception {
        return new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(rootKeys.getPrivate());
    }
}

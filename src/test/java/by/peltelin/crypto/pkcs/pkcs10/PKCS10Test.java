/*
 * Builds a certification request with PKCS10TBS and PKCS10, then checks that BouncyCastle reads
 * back the same info bytes, signature algorithm, a verifying signature, version, subject, key and
 * extension request. The request carries an extension request holding a basic-constraints
 * extension, plus a signing time. It is signed with java.security.Signature over the TBS encoding,
 * outside these classes. The second test goes the other way: BouncyCastle encodes a
 * signing-certificate attribute, and PKCS9Attributes parses it into certificate ids whose hash,
 * serial and issuer must match the certificate.
 */
package by.peltelin.crypto.pkcs.pkcs10;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.peltelin.crypto.cert.BasicConstraintsExtensionNmc;
import by.peltelin.crypto.cert.TestPki;
import by.peltelin.crypto.pkcs.pkcs9.PKCS9Attribute;
import by.peltelin.crypto.pkcs.pkcs9.PKCS9Attributes;
import by.peltelin.crypto.pkcs.pkcs9.attributes.ESSCertificateId;
import by.peltelin.crypto.pkcs.pkcs9.attributes.ExtensionRequestAttribute;
import by.peltelin.crypto.pkcs.pkcs9.attributes.SigningCertificateInfoAttribute;
import by.peltelin.crypto.pkcs.pkcs9.attributes.SigningTimeAttribute;
import by.peltelin.crypto.utils.PKIUtils;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.junit.jupiter.api.Test;

/**
 * A certification request built from PKCS10TBS and PKCS10 with the key tools' attributes, read
 * back by BouncyCastle; and a signing certificate attribute made by BouncyCastle read by
 * PKCS9Attributes.
 */
class PKCS10Test {

    @Test
    void buildsSignedCertificationRequest() throws Exception {
        KeyPair keys = TestPki.rsa();
        ExtensionRequestAttribute extensions = new ExtensionRequestAttribute();
        // The encoded value of this extension is compared byte for byte at the end of the test.
        extensions.addExtension(new BasicConstraintsExtensionNmc(false, false, -1));
        PKCS9Attributes attrs = new PKCS9Attributes(new PKCS9Attribute[] {extensions, new SigningTimeAttribute(new Date())});
        // The JDK's X500Name is written out in full because BouncyCastle's X500Name is imported
        // for the assertions.
        PKCS10TBS tbs = new PKCS10TBS(new sun.security.x509.X500Name("CN=Requester, O=Test"), keys.getPublic(), attrs);
        Signature sig = Signature.getInstance("SHA256WithRSA");
        sig.initSign(keys.getPrivate());
        // The signature covers exactly the TBS encoding, which PKCS10 then wraps together with the
        // algorithm id and the signature bytes.
        sig.update(tbs.getEncoded());
        byte[] encoded = new PKCS10(tbs, PKIUtils.getSignAlgId("SHA256WithRSA"), sig.sign()).getEncoded();

        CertificationRequest request = CertificationRequest.getInstance(encoded);
        // The info BouncyCastle parses must equal the signed TBS bytes; otherwise verifying over
        // tbs.getEncoded below would not prove the request's own signature.
        assertArrayEquals(tbs.getEncoded(), request.getCertificationRequestInfo().getEncoded(ASN1Encoding.DER));
        assertEquals(PKCSObjectIdentifiers.sha256WithRSAEncryption, request.getSignatureAlgorithm().getAlgorithm());
        sig.initVerify(keys.getPublic());
        sig.update(tbs.getEncoded());
        assertTrue(sig.verify(request.getSignature().getOctets()));
        assertEquals(0, request.getCertificationRequestInfo().getVersion().intValueExact());
        // The subject must come through the JDK name class as the same two RDNs that BouncyCastle
        // parses from the string.
        assertEquals(new X500Name("CN=Requester,O=Test"), request.getCertificationRequestInfo().getSubject());
        assertArrayEquals(keys.getPublic().getEncoded(), request.getCertificationRequestInfo().getSubjectPublicKeyInfo().getEncoded());

        Attribute extensionRequest = null;
        // The loop scans every request attribute for the extension-request type, so the signing
        // time attribute is passed over.
        for (int i = 0; i < request.getCertificationRequestInfo().getAttributes().size(); i++) {
            Attribute a = Attribute.getInstance(request.getCertificationRequestInfo().getAttributes().getObjectAt(i));
            if (a.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
                extensionRequest = a;
            }
        }
        // The first value of the attribute is the Extensions sequence.
        Extensions exts = Extensions.getInstance(extensionRequest.getAttrValues().getObjectAt(0));
        // Compares the encoded value of the extension added at the top with fixed expected bytes.
        assertArrayEquals(new byte[] {0x30, 0x03, 0x01, 0x01, 0x00},
                exts.getExtension(new ASN1ObjectIdentifier("2.5.29.19")).getExtnValue().getOctets());
    }

    @Test
    void readsSigningCertificateAttribute() throws Exception {
        KeyPair keys = TestPki.rsa();
        // Serial 77 and the issuer name CN=TSA CA must match the IssuerSerial built below, and the
        // same key pair is both certified and used to sign.
        X509Certificate tsa = TestPki.cert("CN=TSA", keys, "CN=TSA CA", keys.getPrivate(), 77, -1, 10, false);
        // Takes SHA-1 over the whole DER certificate, which is the hash an ESS certificate id
        // carries.
        byte[] hash = MessageDigest.getInstance("SHA-1").digest(tsa.getEncoded());
        IssuerSerial issuerSerial = new IssuerSerial(new GeneralNames(new GeneralName(new X500Name("CN=TSA CA"))), BigInteger.valueOf(77));
        // From the outside in, the nesting is: the attribute value set, the signing-certificate
        // sequence, its sequence of certificate ids, and one id holding the hash and the
        // IssuerSerial.
        Attribute attribute = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificate,
                new DERSet(new DERSequence(new DERSequence(new DERSequence(
                        new org.bouncycastle.asn1.ASN1Encodable[] {new DEROctetString(hash), issuerSerial})))));
        // PKCS9Attributes takes an encoded SET of attributes, so the single attribute is wrapped
        // in one.
        byte[] set = new DERSet(attribute).getEncoded();

        // The attribute is looked up by OID, and the cast expects this OID to parse into a
        // SigningCertificateInfoAttribute.
        PKCS9Attribute read = new PKCS9Attributes(set).getAttribute(PKCS9Attribute.SIGNING_CERTIFICATE_OID);
        ESSCertificateId[] ids = ((SigningCertificateInfoAttribute) read).getCertificateIds();
        assertEquals(1, ids.length);
        assertArrayEquals(hash, ids[0].getCertHash());
        assertEquals(tsa.getSerialNumber(), ids[0].getSerialNumber());
        // The issuer taken from the IssuerSerial's general name must equal the certificate's
        // issuer.
        assertEquals(ids[0].getIssuer(), tsa.getIssuerDN());
    }
}

/*
 * Signs a short byte string through PKCS7Sign with an RSA key and a TestPki certificate, once with
 * the content enclosed and once detached. Each encoding is checked with PKCS7Verify against the
 * original bytes and against a slightly altered copy. The attached encoding is then parsed again
 * by the project's own PKCS7 and SignerInfo classes, which must yield the signer certificate, its
 * serial number and the authenticated attributes that PKCS7Sign adds.
 */
package by.peltelin.crypto.pkcs7;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.peltelin.crypto.cert.TestPki;
import by.peltelin.crypto.pkcs.pkcs9.PKCS9Attribute;
import by.peltelin.crypto.pkcs.pkcs9.PKCS9Attributes;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.SignerInfo;

/**
 * PKCS#7 SignedData made by PKCS7Sign, checked by PKCS7Verify and read back through the shared
 * PKCS#7/#9 classes.
 */
class PKCS7SignTest {

    private static final byte[] DATA = "data to sign".getBytes(StandardCharsets.UTF_8);
    /**
     * Same length as DATA with two letters swapped, so a failed check can come only from the
     * content and not from its size.
     */
    private static final byte[] CHANGED = "data to sing".getBytes(StandardCharsets.UTF_8);

    @Test
    void signsAttachedAndDetachedAndVerifies() throws Exception {
        KeyPair keys = TestPki.rsa();
        X509Certificate cert = TestPki.cert("CN=Signer", keys, "CN=Signer", keys.getPrivate(), 9, -1, 10, false);
        PKCS7Sign signer = new PKCS7Sign(keys.getPrivate(), cert, "SHA-256");

        signer.sign(DATA);
        byte[] attached = signer.getPkcs7Encoded();
        PKCS7 pkcs7 = new PKCS7(attached);
        SignerInfo info = pkcs7.getSignerInfos()[0];
        assertTrue(new PKCS7Verify(pkcs7).verify(info));
        // Supplying CHANGED as external content must make the check fail even though the encoding
        // encloses DATA.
        assertFalse(new PKCS7Verify(pkcs7, CHANGED).verify(info));
        assertEquals(cert, new PKCS7Verify(pkcs7).getCertificate(info));

        // The true flag gives a detached signature, as the null content bytes below confirm, so
        // the verifier needs DATA passed in.
        signer.sign(DATA, true);
        PKCS7 detached = new PKCS7(signer.getPkcs7Encoded());
        assertNull(detached.getContentInfo().getContentBytes());
        SignerInfo detachedInfo = detached.getSignerInfos()[0];
        assertTrue(new PKCS7Verify(detached, DATA).verify(detachedInfo));
        assertFalse(new PKCS7Verify(detached, CHANGED).verify(detachedInfo));

        by.peltelin.crypto.pkcs.pkcs7.PKCS7 read = new by.peltelin.crypto.pkcs.pkcs7.PKCS7(attached);
        assertNotNull(read.verify());
        by.peltelin.crypto.pkcs.pkcs7.SignerInfo readInfo = read.getSignerInfos()[0];
        assertEquals(cert, readInfo.getCertificate(read));
        assertEquals(cert.getSerialNumber(), readInfo.getCertificateSerialNumber());
        PKCS9Attributes attrs = readInfo.getAuthenticatedAttributes();
        // The expected authenticated attributes are content type data, a SHA-256 digest of DATA
        // and a signing time, with no signing-certificate attribute.
        assertEquals(ContentInfo.DATA_OID, attrs.getAttribute(PKCS9Attribute.CONTENT_TYPE_OID).getValue().getOID());
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA),
                attrs.getAttribute(PKCS9Attribute.MESSAGE_DIGEST_OID).getValue().getOctetString());
        assertNotNull(attrs.getAttribute(PKCS9Attribute.SIGNING_TIME_OID));
        assertNull(attrs.getAttribute(PKCS9Attribute.SIGNING_CERTIFICATE_OID));
    }
}

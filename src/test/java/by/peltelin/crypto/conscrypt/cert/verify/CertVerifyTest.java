/*
 * Checks CertVerify against a three-level chain built once for the class: a root, an intermediate
 * CA it issues, and end certificates from that CA that are good, revoked by the CA's CRL, or
 * expired. Each test sets flags and a check date in VerifyParams through params. It then hands
 * CertVerify the CA as the intermediate and one trusted anchor, and compares the result code it
 * returns.
 */
package by.peltelin.crypto.conscrypt.cert.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.peltelin.crypto.conscrypt.TestPki;
import by.peltelin.crypto.conscrypt.pkcs7.PKCS7;

import java.security.KeyPair;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CertVerifyTest {

    private static KeyPair rootKeys;
    private static KeyPair caKeys;
    private static X509Certificate root;
    private static X509Certificate ca;
    private static X509Certificate good;
    private static X509Certificate revoked;
    private static X509Certificate expired;
    /**
     * Holds two CRLs, one for each issuer in the chain; the empty-array case in
     * failuresGetTheirOwnCodes shows what the verifier reports when it has none.
     */
    private static X509CRL[] crls;

    @BeforeAll
    static void pki() throws Exception {
        rootKeys = TestPki.keyPair();
        caKeys = TestPki.keyPair();
        root = TestPki.cert("CN=Test Root", rootKeys, null, null, true);
        ca = TestPki.cert("CN=Test CA", caKeys, root, rootKeys, true);
        good = TestPki.cert("CN=Good", TestPki.keyPair(), ca, caKeys, false);
        revoked = TestPki.cert("CN=Revoked", TestPki.keyPair(), ca, caKeys, false);
        long now = System.currentTimeMillis();
        // The validity runs from 30 days ago to 2 days ago, so any current check date falls after
        // notAfter.
        expired = TestPki.cert("CN=Expired", TestPki.keyPair(), ca, caKeys, false,
                new Date(now - 30 * TestPki.DAY), new Date(now - 2 * TestPki.DAY));
        // The root's CRL lists no serials, and the CA's CRL lists only the revoked certificate's
        // serial, so good stays unrevoked under CRL_CHECK.
        crls = new X509CRL[] { TestPki.crl(root, rootKeys), TestPki.crl(ca, caKeys, revoked.getSerialNumber()) };
    }

    private static VerifyParams params(long flags, Date date) {
        VerifyParams params = new VerifyParams();
        params.setFlags(flags);
        params.setDate(date);
        return params;
    }

    private static int verify(X509Certificate cert, X509CRL[] crls, X509Certificate trusted, VerifyParams params)
            throws Exception {
        // The CA is the only intermediate in every call through this helper, so only the end
        // certificate, the CRLs, the anchor and the params vary; only the numeric result code is
        // returned.
        CertVerify certVerify = new CertVerify(new X509Certificate[] { ca }, crls, new X509Certificate[] { trusted }, params);
        return certVerify.verify(cert).getResultCode();
    }

    @Test
    void goodChainWithRevocationIsValid() throws Exception {
        // Unlike the other tests, this one passes the flags as a raw combined mask instead of the
        // named constants.
        CertVerify certVerify = new CertVerify(new X509Certificate[] { ca }, crls, new X509Certificate[] { root },
                params(0x4002 | 0x100c, new Date()));
        // The cast to PKCS7 selects the verify overload that takes a signed message, and none is
        // given.
        CertVerifyResult result = certVerify.verify(good, (PKCS7) null);
        assertTrue(result.isCertValid());
        // The reported issuer is the intermediate CA, which signed good directly, not the root
        // anchor.
        assertEquals(ca, result.getIssuerCert());
    }

    @Test
    void failuresGetTheirOwnCodes() throws Exception {
        VerifyParams crlCheck = params(VerifyParams.VerifyFlags.CRL_CHECK, new Date());
        assertEquals(CertVerifyResult.AVCVR_CERT_EXPIRED, verify(expired, crls, root, crlCheck));
        // This root is unrelated to the chain, so with it as the only anchor no path from good can
        // be built.
        X509Certificate otherRoot = TestPki.cert("CN=Other Root", TestPki.keyPair(), null, null, true);
        assertEquals(CertVerifyResult.AVCVR_CERT_PATH_NOT_BUILT, verify(good, crls, otherRoot, crlCheck));
        assertEquals(CertVerifyResult.AVCVR_CERT_REVOKED, verify(revoked, crls, root, crlCheck));
        // Under CRL_CHECK, an empty CRL array gives revocation unavailable rather than valid.
        assertEquals(CertVerifyResult.AVCVR_REVOCATION_UNAVAILABLE, verify(good, new X509CRL[0], root, crlCheck));
    }

    @Test
    void clearFlagsClearsOnlyTheGivenBits() {
        VerifyParams params = params(VerifyParams.VerifyFlags.CRL_CHECK | VerifyParams.VerifyFlags.USE_CHECK_TIME, null);
        // Clearing one of the two set bits must leave the other unchanged.
        params.clearFlags(VerifyParams.VerifyFlags.USE_CHECK_TIME);
        assertEquals(VerifyParams.VerifyFlags.CRL_CHECK, params.getFlags());
    }

    @Test
    void verifyParamsDateAndRevocationFlagAreHonoured() throws Exception {
        // The check date is one DAY before good's notBefore, so when the params date is used the
        // certificate is not yet valid, even with only CRL_CHECK set.
        assertEquals(CertVerifyResult.AVCVR_CERT_NOT_YET_VALID,
                verify(good, crls, root, params(VerifyParams.VerifyFlags.CRL_CHECK, new Date(good.getNotBefore().getTime() - TestPki.DAY))));
        // Without CRL_CHECK the revoked certificate is reported valid, which shows the CRLs are
        // not consulted when that flag is absent.
        assertEquals(CertVerifyResult.AVCVR_CERT_VALID,
                verify(revoked, crls, root, params(VerifyParams.VerifyFlags.USE_CHECK_TIME, new Date())));
    }
}

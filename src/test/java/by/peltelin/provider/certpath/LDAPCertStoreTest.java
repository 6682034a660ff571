/*
 * Runs the LDAP CertStore against an in-memory directory on the loopback address. The directory
 * holds a country, an organisation, a CA entry with its certificate and CRL, and two user entries.
 * startDirectory builds the directory and the shared store once before all tests, and
 * stopDirectory shuts the directory down after them. The tests cover lookup of certificates by
 * subject, with and without name format and replacement, selector cloning, CRL lookup by issuer,
 * and the JDK PKIX validator pulling CRLs through the store.
 */
package by.peltelin.provider.certpath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.cert.CRL;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

/**
 * The LDAP CertStore against an in-memory directory holding a CA with its CRL and two users.
 */
class LDAPCertStoreTest {

    /**
     * Shared by all tests; both are set once in startDirectory.
     */
    private static InMemoryDirectoryServer server;
    private static CertStore store;

    /**
     * Reads a DER resource stored beside this class.
     */
    private static byte[] fixture(String name) throws Exception {
        try (InputStream in = LDAPCertStoreTest.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    @BeforeAll
    static void startDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("C=BY");
        // A null schema turns off schema checking, so the entries below need only the attributes
        // given.
        config.setSchema(null);
        config.setListenerConfigs(
                InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        server = new InMemoryDirectoryServer(config);
        server.startListening();
        server.add(new Entry("C=BY", new Attribute("objectClass", "country")));
        server.add(new Entry("O=Test,C=BY", new Attribute("objectClass", "organization")));
        server.add(new Entry("CN=Test CA,O=Test,C=BY", new Attribute("objectClass", "certificationAuthority"),
                new Attribute("cACertificate;binary", fixture("ca.der")),
                new Attribute("certificateRevocationList;binary", fixture("crl.der"))));
        // stored under the name the format and replacement make of "CN=User/One, OU=Dept, O=Test, C=BY"
        server.add(new Entry("CN=User_One,O=Test,C=BY", new Attribute("objectClass", "inetOrgPerson"),
                new Attribute("userCertificate;binary", fixture("u1.der"))));
        server.add(new Entry("CN=User Two,O=Test,C=BY", new Attribute("objectClass", "inetOrgPerson"),
                new Attribute("userCertificate;binary", fixture("u2.der"))));

        // The format keeps only CN, O and C, and '_' replaces '/', so "CN=User/One, OU=Dept,
        // O=Test, C=BY" is looked up as the User_One entry.
        store = CertStore.getInstance("LDAP", params("CN=x, O=x, C=x", "_"), new LDAPCertStoreProvider());
    }

    @AfterAll
    static void stopDirectory() {
        server.shutDown(true);
    }

    private static LDAPCertStoreParameters params(String format, String replacement) {
        LDAPCertStoreParameters params = new LDAPCertStoreParameters("127.0.0.1", server.getListenPort());
        params.setFormat(format);
        params.setReplacement(replacement);
        return params;
    }

    private static LDAPCertSelector selector(String subject) throws Exception {
        LDAPCertSelector selector = new LDAPCertSelector();
        selector.setSubject(subject);
        selector.setMatchCertificateSubject(true);
        return selector;
    }

    @Test
    void certificatesBySubjectThroughFormat() throws Exception {
        Certificate user1 = CertificateFactory.getInstance("X.509").generateCertificate(
                LDAPCertStoreTest.class.getResourceAsStream("u1.der"));
        LDAPCertSelector user1Selector = selector("CN=User/One, OU=Dept, O=Test, C=BY");
        // The single match must be u1's certificate, and an unknown subject yields an empty
        // collection rather than an exception.
        assertEquals(List.of(user1), new ArrayList<>(store.getCertificates(user1Selector)));
        assertTrue(store.getCertificates(selector("CN=Nobody, O=Test, C=BY")).isEmpty());

        // without format and replacement the name is looked up as it is
        CertStore plain = CertStore.getInstance("LDAP", params(null, null), new LDAPCertStoreProvider());
        // Without the format, the OU and the '/' stay in the name, so user one is not found, while
        // user two's name maps straight onto its entry.
        assertTrue(plain.getCertificates(user1Selector).isEmpty());
        assertEquals(1, plain.getCertificates(selector("CN=User Two, O=Test, C=BY")).size());

        // A selector without a subject gives the store nothing to look up and must fail.
        assertThrows(CertStoreException.class, () -> store.getCertificates(new LDAPCertSelector()));
    }

    @Test
    void selectorKeepsX509CriteriaInMatchAndClone() throws Exception {
        LDAPCertSelector selector = selector("CN=User/One, OU=Dept, O=Test, C=BY");
        // Serial 3 is an X.509 criterion added to the subject. The stored certificate has another
        // serial, so the selector and its clone both find nothing, which shows the clone kept the
        // criterion.
        selector.setSerialNumber(BigInteger.valueOf(3));
        LDAPCertSelector copy = (LDAPCertSelector) selector.clone();
        assertTrue(store.getCertificates(selector).isEmpty());
        assertTrue(store.getCertificates(copy).isEmpty());
        // Serial 2 matches u1's certificate, so only the copy changes and now finds it.
        copy.setSerialNumber(BigInteger.valueOf(2));
        assertEquals(1, store.getCertificates(copy).size());
    }

    @Test
    void crlsByIssuerInAnyOrder() throws Exception {
        Certificate user2 = CertificateFactory.getInstance("X.509").generateCertificate(
                LDAPCertStoreTest.class.getResourceAsStream("u2.der"));
        LDAPCRLSelector selector = new LDAPCRLSelector();
        // A null issuer name sits beside a real one, and the lookup must still reach the CA entry.
        selector.addIssuerName((String) null);
        // The RDNs come in a different order from the entry's DN, yet the CRL must still be found.
        selector.addIssuerName("O=Test, C=BY, CN=Test CA");
        selector.setMatchCRLIssuer(true);
        Collection<? extends CRL> crls = store.getCRLs(selector);
        assertEquals(1, crls.size());
        X509CRL crl = (X509CRL) crls.iterator().next();
        // The CA's CRL lists u2, which the PKIX test below relies on.
        assertTrue(crl.isRevoked(user2));

        LDAPCRLSelector other = new LDAPCRLSelector();
        other.addIssuerName("CN=Other CA, O=Test, C=BY");
        other.setMatchCRLIssuer(true);
        assertTrue(store.getCRLs(other).isEmpty());
    }

    /**
     * The JDK's revocation checker asks for CRLs naming only the certificate being checked; its issuer's
     * entry gives them.
     */
    @Test
    void pkixValidationFindsTheCrlOfTheCheckedCertificate() throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate ca = (X509Certificate) cf.generateCertificate(LDAPCertStoreTest.class.getResourceAsStream("ca.der"));
        PKIXParameters params = new PKIXParameters(Set.of(new TrustAnchor(ca, null)));
        params.addCertStore(store);
        // A fixed date one day after the CA's notBefore keeps the result from depending on the
        // current time.
        params.setDate(new Date(ca.getNotBefore().getTime() + 86400000L));
        CertPathValidator validator = CertPathValidator.getInstance("PKIX");
        // Validating u1 succeeds only if the store supplies a CRL for the checked certificate and
        // that CRL does not list it.
        validator.validate(cf.generateCertPath(List.of(cf.generateCertificate(
                LDAPCertStoreTest.class.getResourceAsStream("u1.der")))), params);
        CertPathValidatorException revoked = assertThrows(CertPathValidatorException.class,
                () -> validator.validate(cf.generateCertPath(List.of(cf.generateCertificate(
                        LDAPCertStoreTest.class.getResourceAsStream("u2.der")))), params));
        // u2 must be rejected with the reason REVOKED, not for any other failure.
        assertEquals(CertPathValidatorException.BasicReason.REVOKED, revoked.getReason());

        // An X509CRLSelector with neither issuers nor a certificate names nothing to search for
        // and must fail.
        assertThrows(CertStoreException.class, () -> store.getCRLs(new X509CRLSelector()));
    }
}

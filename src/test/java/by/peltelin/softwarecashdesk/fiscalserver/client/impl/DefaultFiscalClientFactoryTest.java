/*
 * Exercises DefaultFiscalClientFactory against a FiscalServerStub over HTTPS. It covers the
 * client's document, event, time and proxy calls, the refusal of untrusted or revoked server
 * certificates, the CA store's verdicts and one revocation-service round. startServer gives each
 * test a fresh TestPki and server. trust writes that PKI's root and CRL into a temporary folder
 * and names it through the StaticCACertStore property, and this must happen before the factory
 * builds the client that checks the server. stopServer closes the server and clears the property
 * so the folder does not leak into the next test.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl;

import by.peltelin.crypto.conscrypt.StaticCACertStore;
import by.peltelin.fiscal.cheque.rest.request.FiscalUserDoc;
import by.peltelin.softwarecashdesk.event.DeviceEvent;
import by.peltelin.softwarecashdesk.event.SignedEvent;
import by.peltelin.softwarecashdesk.fiscalserver.client.ClientCAStore;
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClient;
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClientConfig;
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClientFactory;
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalTrustConfig;
import by.peltelin.softwarecashdesk.fiscalserver.client.ca.CertificateAuthorityStore;
import by.peltelin.softwarecashdesk.fiscalserver.client.ca.CertificateVerificationException;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.CertVerifyStatus;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.DownloadConfigSuccededEvent;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.DownloadCrlErrorEvent;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.DownloadCrlSuccededEvent;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.RevocationEvent;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.RevocationService;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.StartDownloadCrlEvent;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpRequest;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpRequestBody;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpResponse;
import by.peltelin.softwarecashdesk.fiscaltoken.DocumentDate;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDocumentTicket;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.facade.UserFormedTokenDocumentFacade;
import by.peltelin.softwarecashdesk.fiscaltoken.time.TimeSync;
import by.peltelin.softwarecashdesk.fiscaltoken.time.TimeSyncTicket;
import by.peltelin.stub.fiscalserver.FiscalServerStub;
import by.peltelin.stub.fiscalserver.TestPki;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The fiscal client, CA store and revocation service of the factory, against the fiscal-server
 * stand-in over HTTPS, trusting the stand-in's root through the static CA store.
 */
class DefaultFiscalClientFactoryTest {

    /**
     * A fresh folder for each test; trust creates subfolders in it.
     */
    @TempDir
    Path caDir;

    private TestPki pki;
    private FiscalServerStub server;

    @BeforeEach
    void startServer() throws Exception {
        pki = new TestPki("Stand-in Root CA");
        // The same PKI fills both PKI arguments; revocationServiceDownloadsConfigAndCrl later
        // replaces only the first.
        server = new FiscalServerStub(pki, pki, 0);
    }

    @AfterEach
    void stopServer() {
        server.close();
        System.clearProperty(StaticCACertStore.CA_DIR_PROPERTY);
    }

    /** Puts the root and its current CRL where the static CA store reads them. */
    private void trust(TestPki trusted, String folder) throws Exception {
        // Each call uses its own subfolder, so a later call in the same test points the property
        // at new files instead of overwriting earlier ones.
        Path dir = Files.createDirectories(caDir.resolve(folder));
        Files.write(dir.resolve("root.cer"), trusted.getRootCertificate().getEncoded());
        // getCrl is read at call time, so certificates revoked on the PKI before this call appear
        // in the written CRL.
        Files.write(dir.resolve("root.crl"), trusted.getCrl().getEncoded());
        System.setProperty(StaticCACertStore.CA_DIR_PROPERTY, dir.toString());
    }

    private FiscalClientFactory factory() {
        // Builds a new factory on every call from the server's URL.
        return new DefaultFiscalClientFactory(new FiscalClientConfig(server.getUrl()));
    }

    private SignedEvent signedEvent(X509Certificate certificate) throws Exception {
        DeviceEvent event = new DeviceEvent("0000000001", 1000001, new Date(), 1010, "", "");
        // The signature holds fixed short bytes and the given certificate encoded, so only the
        // certificate varies between calls.
        return new SignedEvent(event, new SignedEvent.Signature("cms-si-min/bign", new byte[]{1, 2, 3},
                certificate.getEncoded()));
    }

    private X509Certificate tokenCertificate(TestPki issuer) throws Exception {
        // Each call issues a new certificate for CN=0000000001 with a fresh key, valid for 30 days
        // from now.
        return issuer.issueCertificate("CN=0000000001", TestPki.generateKeyPair().getPublic(),
                new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30)), Collections.emptyMap());
    }

    @Test
    void clientSubmitsDocumentsSendsEventsSyncsTimeAndCallsProxy() throws Exception {
        trust(pki, "ca");
        FiscalClient client = factory().createClient();

        FiscalUserDoc doc = new FiscalUserDoc();
        doc.setTokenSerial("0000000001");
        doc.setId("0100000000000000");
        doc.setContent(new byte[]{10, 1, 2, 3});
        doc.setSign(new byte[]{9, 9});
        UserFormedTokenDocumentFacade document = new UserFormedTokenDocumentFacade(doc, DocumentDate.from(new Date()));
        TokenDocumentTicket ticket = client.submitDocument(document);
        assertTrue(ticket.isAccepted());
        assertEquals(0, ticket.getErrorCode());
        // A second submission of the same document comes back as a refused ticket with the
        // server's DUPLICATE code, not as an exception.
        TokenDocumentTicket again = client.submitDocument(document);
        assertFalse(again.isAccepted());
        assertEquals(FiscalServerStub.DUPLICATE, again.getErrorCode());

        client.sendEvent(signedEvent(tokenCertificate(pki)));
        // The server records each accepted event, so one send leaves exactly one.
        assertEquals(1, server.getEvents().size());

        byte[] request = "0000000001time".getBytes(StandardCharsets.US_ASCII);
        TimeSyncTicket timeTicket = client.synchronizeTime(new TimeSync(request, new byte[]{7}));
        assertTrue(timeTicket.isAccepted());
        // Only the prefix is compared: the returned document must begin with the request bytes.
        assertArrayEquals(request, Arrays.copyOf(timeTicket.getDocument(), request.length));

        // execute sends an arbitrary request through to the server and returns its response.
        HttpResponse response = client.execute(new HttpRequest.Builder().url("/api/system/get")
                .post(new HttpRequestBody("application/json", "{\"type\":\"sos\"}".getBytes(StandardCharsets.UTF_8)))
                .addHeader("Accept", "application/json").build());
        assertEquals(200, response.getCode());
        assertTrue(new String(response.getBody(), StandardCharsets.UTF_8).contains("\"number\":1"));
    }

    @Test
    void serverErrorsReachTheCaller() throws Exception {
        trust(pki, "ca");
        FiscalClient client = factory().createClient();

        DeviceEvent unsigned = new DeviceEvent("0000000001", 1000001, new Date(), 1010, "", "");
        // The server refuses an unsigned event with status 400, which sendEvent reports as an
        // IOException whose message contains the status.
        IOException refused = assertThrows(IOException.class, () -> client.sendEvent(unsigned));
        assertTrue(refused.getMessage().contains("400"), refused.getMessage());

        HttpResponse response = client.execute(new HttpRequest.Builder().url("/api/v2/state")
                .post(new HttpRequestBody("application/json", "{}".getBytes(StandardCharsets.UTF_8)))
                .addHeader("Client", "unknown").addHeader("Secret", "x").build());
        // Unlike sendEvent, execute does not throw on an error status; an unknown Client header
        // comes back as a 401 response.
        assertEquals(401, response.getCode());
    }

    @Test
    void untrustedOrRevokedServerIsRefused() throws Exception {
        trust(new TestPki("Foreign Root CA"), "foreign");
        // With only a foreign root trusted, the server's certificate chains to nothing known and
        // the TLS handshake fails.
        assertThrows(SSLHandshakeException.class, () -> factory().createClient().sendEvent(signedEvent(tokenCertificate(pki))));

        // Revoking the server's TLS certificate before trust writes the CRL puts it on the list,
        // so a client made afterwards must refuse the handshake.
        pki.revoke(server.getTlsCertificate());
        trust(pki, "revoked");
        assertThrows(SSLHandshakeException.class, () -> factory().createClient().sendEvent(signedEvent(tokenCertificate(pki))));
    }

    @Test
    void clientRootModeTakesTheCrlsTheRevocationServiceDownloads() throws Exception {
        trust(pki, "ca");
        // Explicit root and CRL lists are given. The CRL is taken before the revocation, so the
        // first send succeeds.
        FiscalTrustConfig trust = new FiscalTrustConfig.Builder()
                .clientRootStore(Collections.singletonList(pki.getRootCertificate()))
                .clientCrlStore(Collections.singletonList(pki.getCrl())).build();
        FiscalClientFactory factory = new DefaultFiscalClientFactory(new FiscalClientConfig(server.getUrl(), trust));
        factory.createClient().sendEvent(signedEvent(tokenCertificate(pki)));

        pki.revoke(server.getTlsCertificate());
        // The round's third event must be a successful CRL download, and after it the factory's
        // next client refuses the revoked server.
        assertInstanceOf(DownloadCrlSuccededEvent.class, runRevocation(factory).get(2));
        assertThrows(SSLHandshakeException.class, () -> factory.createClient().sendEvent(signedEvent(tokenCertificate(pki))));
    }

    @Test
    void crlStoreClearedWhileInUseIsClearedWhenTheLastUserLeaves() throws Exception {
        FiscalTrustConfig trust = new FiscalTrustConfig.Builder()
                .clientRootStore(Collections.singletonList(pki.getRootCertificate()))
                .clientCrlStore(Collections.singletonList(pki.getCrl())).build();
        ((ClientCAStore) trust).addUser();
        // The CRL store is cleared while one user holds it through addUser; once removeUser
        // releases that user, the store must read null.
        trust.setClientCrlStore(null);
        ((ClientCAStore) trust).removeUser();
        assertNull(trust.getClientCrlStore());
    }

    @Test
    void certificateAuthorityStoreAcceptsOnlyValidCertificatesOfTrustedRoots() throws Exception {
        X509Certificate token = tokenCertificate(pki);
        X509Certificate revoked = tokenCertificate(pki);
        // Revoking before trust puts this certificate on the written CRL.
        pki.revoke(revoked);
        trust(pki, "ca");
        // The CA store reads the same folder that trust wrote.
        CertificateAuthorityStore store = factory().createCertificateAuthorityStore();

        // A valid certificate from the trusted root passes without an exception.
        store.verifyCertificate(token.getEncoded());
        CertificateVerificationException foreign = assertThrows(CertificateVerificationException.class,
                () -> store.verifyCertificate(tokenCertificate(new TestPki("Foreign Root CA")).getEncoded()));
        // The two failures carry different codes, NO_TRUSTED_ROOT for a foreign root and REVOKED
        // below, so callers can tell them apart.
        assertEquals(CertVerifyStatus.NO_TRUSTED_ROOT, foreign.getCode());
        CertificateVerificationException revokedError = assertThrows(CertificateVerificationException.class,
                () -> store.verifyCertificate(revoked.getEncoded()));
        assertEquals(CertVerifyStatus.REVOKED, revokedError.getCode());
    }

    @Test
    void revocationServiceDownloadsConfigAndCrl() throws Exception {
        trust(pki, "ca");
        List<RevocationEvent> downloaded = runRevocation(factory());
        // A full round publishes exactly these three events in this order, and the PKI's first CRL
        // has number 1.
        assertEquals(Arrays.asList(DownloadConfigSuccededEvent.class, StartDownloadCrlEvent.class, DownloadCrlSuccededEvent.class),
                classes(downloaded));
        assertEquals(1, ((DownloadCrlSuccededEvent) downloaded.get(2)).getCrlNumber());

        // A CRL that no trusted CA signed is reported as an error.
        server.close();
        // Only the first PKI argument changes to a foreign PKI while the trusted folder still
        // holds the original root; the third event must now be an error.
        server = new FiscalServerStub(new TestPki("Foreign Root CA"), pki, 0);
        List<RevocationEvent> events = runRevocation(factory());
        assertInstanceOf(DownloadCrlErrorEvent.class, events.get(2));
    }

    private static List<Class<?>> classes(List<RevocationEvent> events) {
        List<Class<?>> classes = new java.util.ArrayList<>();
        for (RevocationEvent event : events) {
            classes.add(event.getClass());
        }
        return classes;
    }

    /** Runs one download round and returns its events. */
    private static List<RevocationEvent> runRevocation(FiscalClientFactory factory) throws InterruptedException {
        RevocationService service = factory.createRevocationService();
        // Events arrive on the service's thread while this thread polls the size, which is why the
        // list is a concurrent one.
        List<RevocationEvent> events = new CopyOnWriteArrayList<>();
        service.subscribe(events::add);
        service.start();
        // Polls every 20 ms for at most 10 s until three events arrive; on timeout the shorter
        // list is returned and a caller's get(2) fails.
        long deadline = System.currentTimeMillis() + 10000;
        while (events.size() < 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // The service is stopped before returning so it does not keep running into the next test.
        service.stop();
        return events;
    }
}

/*
 * Drives DefaultFiscalTokenManagerFactory over a software token chosen through the USB backend
 * property. It covers PUK-gated firmware upload, PIN login and registration data, storage of
 * documents and acceptance of tickets, device errors, signed events, time sync and a state call
 * sent to a FiscalServerStub. setUp starts the server, writes its PKI's root and CRL for the
 * static CA store, and saves the root key store from which the software token issues. All of these
 * reach the manager and the client factories through system properties. tearDown closes any token
 * that openToken left open and clears every property that setUp set.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl;

import by.peltelin.crypto.conscrypt.StaticCACertStore;
import by.peltelin.fiscal.cheque.rest.response.Ticket;
import by.peltelin.fiscal.hidapi.token.TokenError;
import by.peltelin.fiscal.hidapi.usb.UsbBackendFactory;
import by.peltelin.softwarecashdesk.event.DeviceEvent;
import by.peltelin.softwarecashdesk.event.SignedEvent;
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClient;
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClientConfig;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.DefaultFiscalClientFactory;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpRequest;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpRequestBody;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpResponse;
import by.peltelin.softwarecashdesk.fiscaltoken.DocumentDate;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalSoftwareToken;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalTokenConfig;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalTokenManager;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenAuthorizationException;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDeviceInfo;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDocument;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDocumentTicket;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenRegistrationInfo;
import by.peltelin.softwarecashdesk.fiscaltoken.UnpluggedTokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Document;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.user.ChequeAttributes;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.user.CustomDocumentAttributes;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.user.ReportAttributes;
import by.peltelin.softwarecashdesk.fiscaltoken.firmware.Firmware;
import by.peltelin.softwarecashdesk.fiscaltoken.firmware.FirmwareUploadException;
import by.peltelin.softwarecashdesk.fiscaltoken.firmware.FirmwareUploadProgress;
import by.peltelin.softwarecashdesk.fiscaltoken.firmware.ProgrammableToken;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.facade.TokenDocumentTicketFacade;
import by.peltelin.stub.fiscalserver.FiscalServerStub;
import by.peltelin.stub.fiscalserver.TestPki;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.zip.CRC32;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The token manager over the software token, with documents, events and time going to the
 * fiscal-server stand-in the way the fiscal service uses them, and firmware upload the way the
 * flasher does it.
 */
class DefaultFiscalTokenManagerFactoryTest {

    /**
     * The serial that the first listed device reports; events and the state request use it too.
     */
    private static final String SERIAL = "0000000001";

    @TempDir
    Path caDir;

    @TempDir
    Path tokenCaDir;

    private FiscalServerStub server;
    private FiscalSoftwareToken token;

    @BeforeEach
    void setUp() throws Exception {
        // The manager's USB backend is chosen through this property, so it must be set before
        // create is called.
        System.setProperty(UsbBackendFactory.BACKEND_PROPERTY, "by.peltelin.stub.fiscaltoken.SoftTokenBackend");
        TestPki pki = new TestPki("Stand-in Root CA");
        server = new FiscalServerStub(pki, pki, 0);
        Files.write(caDir.resolve("root.cer"), pki.getRootCertificate().getEncoded());
        Files.write(caDir.resolve("root.crl"), pki.getCrl().getEncoded());
        System.setProperty(StaticCACertStore.CA_DIR_PROPERTY, caDir.toString());
        // The token takes its CA key store and password from these properties; the same PKI backs
        // the server and caDir, so the token's certificate verifies against the root written
        // there.
        pki.saveRootKeyStore(tokenCaDir.resolve("ca.p12"), "ca".toCharArray());
        System.setProperty("softtoken.ca", tokenCaDir.resolve("ca.p12").toString());
        System.setProperty("softtoken.caPassword", "ca");
    }

    @AfterEach
    void tearDown() throws Exception {
        // Set only when openToken ran; a test that clears the field closes the token itself.
        if (token != null) {
            token.close();
        }
        server.close();
        System.clearProperty(UsbBackendFactory.BACKEND_PROPERTY);
        System.clearProperty(StaticCACertStore.CA_DIR_PROPERTY);
        System.clearProperty("softtoken.ca");
        System.clearProperty("softtoken.caPassword");
    }

    private FiscalSoftwareToken openToken() throws Exception {
        // Opens the first listed device after checking its serial and version, and keeps the token
        // in the field so tearDown closes it.
        FiscalTokenManager manager = new DefaultFiscalTokenManagerFactory(new FiscalTokenConfig("")).create();
        TokenDeviceInfo info = manager.getDeviceInfoList().iterator().next();
        assertEquals(SERIAL, info.getSerialNumber());
        assertEquals("1.18.00400", info.getVersion());
        token = manager.openFiscalToken(info);
        return token;
    }

    /** An image in the software token's layout, version 1.19.00500. */
    private static byte[] firmwareImage(int bodyLength, boolean goodCrc) {
        byte[] body = new byte[bodyLength];
        // The fixed seed 1 produces the same body on every run.
        new java.util.Random(1).nextBytes(body);
        CRC32 crc = new CRC32();
        crc.update(body);
        // For a bad image the complement of the CRC is stored; after the int cast it differs from
        // the true CRC in all 32 bits.
        long sum = goodCrc ? crc.getValue() : ~crc.getValue();
        // A 16-byte little-endian header: 4-byte magic, body length as int, 500 as short, the
        // bytes 19 and 1, and the CRC as int, followed by the body.
        ByteBuffer image = ByteBuffer.allocate(16 + bodyLength).order(ByteOrder.LITTLE_ENDIAN);
        image.put(new byte[]{'S', 'K', 'F', 'W'}).putInt(bodyLength).putShort((short) 500).put((byte) 19).put((byte) 1)
                .putInt((int) sum).put(body);
        return image.array();
    }

    @Test
    void firmwareIsUploadedBlockByBlockAfterThePuk() throws Exception {
        FiscalTokenManager manager = new DefaultFiscalTokenManagerFactory(new FiscalTokenConfig("")).create();
        ProgrammableToken programmable = manager.openProgrammableToken(manager.getDeviceInfoList().iterator().next());
        // A wrong PUK is refused, and the right one is still accepted afterwards.
        assertThrows(TokenAuthorizationException.class, () -> programmable.pukCodeAuth("87654321"));
        programmable.pukCodeAuth("12345678");

        List<String> progress = new ArrayList<>();
        programmable.upload(new Firmware(firmwareImage(5000, true), "1.19.00500"), new FirmwareUploadProgress() {
            public void onBeforePrepareUpload() { progress.add("prepare"); }
            public void onAfterPrepareUpload() { progress.add("prepared"); }
            public void onBeforeUpload() { progress.add("upload"); }
            public void onUploading(int uploaded, int total) { progress.add(uploaded + "/" + total); }
            public void onAfterUpload() { progress.add("uploaded"); }
        });
        programmable.close();
        // The 16-byte header goes first, then the 5000-byte body in 1024-byte blocks: 16, 1040,
        // 2064, 3088 and 4112, with the last 904 bytes reaching 5016, the image length.
        assertEquals(Arrays.asList("prepare", "prepared", "upload", "16/5016", "1040/5016", "2064/5016", "3088/5016",
                "4112/5016", "5016/5016", "uploaded"), progress);
        // After close the device reports the version taken from the uploaded header.
        assertEquals("1.19.00500", manager.getDeviceInfoList().iterator().next().getVersion());
    }

    @Test
    void firmwareWithBadChecksumIsRefusedByTheDevice() throws Exception {
        FiscalTokenManager manager = new DefaultFiscalTokenManagerFactory(new FiscalTokenConfig("")).create();
        ProgrammableToken programmable = manager.openProgrammableToken(manager.getDeviceInfoList().iterator().next());
        programmable.pukCodeAuth("12345678");
        FirmwareUploadProgress silent = new FirmwareUploadProgress() {
            public void onBeforePrepareUpload() { }
            public void onAfterPrepareUpload() { }
            public void onBeforeUpload() { }
            public void onUploading(int uploaded, int total) { }
            public void onAfterUpload() { }
        };
        // The device rejects the image, and the exception carries the device's error code.
        FirmwareUploadException refused = assertThrows(FirmwareUploadException.class,
                () -> programmable.upload(new Firmware(firmwareImage(3000, false), "1.19.00500"), silent));
        assertEquals(0x0D, refused.getCode());
        programmable.close();
    }

    @Test
    void tokenIsFoundOpenedAndLoggedIn() throws Exception {
        FiscalSoftwareToken token = openToken();
        // A wrong PIN throws, and the right PIN is still accepted afterwards.
        assertThrows(TokenAuthorizationException.class, () -> token.pinCodeAuth("4321"));
        token.pinCodeAuth("1234");

        TokenRegistrationInfo registration = token.getTokenRegistrationInfo();
        assertTrue(registration.isRegistered());
        assertEquals("190000001", registration.getUnp());
        assertEquals("1000001", registration.getDeviceId());
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(registration.getCertificate()));
        assertTrue(certificate.getSubjectX500Principal().getName().contains(SERIAL));
        // The registration certificate must verify through a CA store that reads caDir, the folder
        // holding the root of the token's CA.
        new DefaultFiscalClientFactory(new FiscalClientConfig(server.getUrl())).createCertificateAuthorityStore()
                .verifyCertificate(registration.getCertificate());
    }

    @Test
    void documentsAreStoredReadBackSubmittedAndAccepted() throws Exception {
        FiscalSoftwareToken token = openToken();
        token.pinCodeAuth("1234");
        Calendar calendar = Calendar.getInstance();
        // Fixed calendar fields let the date be checked field by field when it is read back.
        calendar.set(2026, Calendar.DECEMBER, 17, 10, 20, 30);
        DocumentDate date = DocumentDate.from(calendar.getTime());

        long chequeNumber = token.getNextChequeNumber();
        byte[] cheque = "cheque".getBytes(StandardCharsets.US_ASCII);
        Document document = token.createDocument(new ChequeAttributes(date, chequeNumber));
        document.write(cheque);
        String chequeId = token.registerDocument(document);
        // Registering a cheque advances the next cheque number by one.
        assertEquals(chequeNumber + 1, token.getNextChequeNumber());
        document = token.createDocument(new ReportAttributes(date, token.getNextReportNumber()));
        document.write("report".getBytes(StandardCharsets.US_ASCII));
        token.registerDocument(document);
        document = token.createDocument(new CustomDocumentAttributes(date));
        document.write("event ".getBytes(StandardCharsets.US_ASCII));
        document.write("data".getBytes(StandardCharsets.US_ASCII));
        // The two writes into one document are joined and read back below as "event data".
        String customId = token.registerDocument(document);

        assertEquals(3, token.getDocumentsCount());
        // Documents come back in the order they were registered: the cheque first, the custom
        // document last.
        List<TokenDocument> documents = token.getDocuments(3);
        assertArrayEquals(cheque, documents.get(0).getContent());
        assertEquals(chequeId, token.getFirstDocument().getId());
        TokenDocument last = token.getLastDocument();
        assertEquals(customId, last.getId());
        assertArrayEquals("event data".getBytes(StandardCharsets.US_ASCII), last.getContent());
        // getYear returns the year within its century and getMonth counts from 1, matching the
        // calendar fields set above.
        assertEquals(26, last.getDate().getYear());
        assertEquals(12, last.getDate().getMonth());
        assertEquals(30, last.getDate().getSecond());

        FiscalClient client = new DefaultFiscalClientFactory(new FiscalClientConfig(server.getUrl())).createClient();
        TokenDocumentTicket ticket = client.submitDocument(documents.get(0));
        assertTrue(ticket.isAccepted());
        // Accepting the server's ticket removes the submitted cheque, which leaves two documents
        // and a different first one.
        assertTrue(token.acceptTicket(ticket));
        assertEquals(2, token.getDocumentsCount());
        assertFalse(chequeId.equals(token.getFirstDocument().getId()));
    }

    @Test
    void deviceErrorsReachCallersAsTokenAndUnpluggedExceptions() throws Exception {
        FiscalSoftwareToken token = openToken();
        token.pinCodeAuth("1234");
        Document document = token.createDocument(new CustomDocumentAttributes(DocumentDate.from(new Date())));
        document.write(new byte[]{1});
        token.registerDocument(document);

        Ticket foreign = new Ticket();
        foreign.setStatusCode(FiscalServerStub.ACCEPTED);
        // These request bytes name no stored document, so the token refuses the ticket with
        // AVQFR_BAD_TICKET and keeps its document.
        foreign.setRequest(new byte[]{9, 9, 9, 9, 9, 9, 9, 9});
        foreign.setSign(new byte[]{1});
        TokenException refused = assertThrows(TokenException.class,
                () -> token.acceptTicket(new TokenDocumentTicketFacade(true, foreign)));
        assertEquals(TokenError.AVQFR_BAD_TICKET.errorCode, refused.getErrorCode());
        assertEquals(1, token.getDocumentsCount());

        // Clearing the field first keeps tearDown from closing the token a second time.
        this.token = null;
        token.close();
        // Any call after close is reported as an unplugged token.
        assertThrows(UnpluggedTokenException.class, token::getDocumentsCount);
    }

    @Test
    void eventsTimeAndProxyCallsGoThroughTheServer() throws Exception {
        FiscalSoftwareToken token = openToken();
        token.pinCodeAuth("1234");
        FiscalClient client = new DefaultFiscalClientFactory(new FiscalClientConfig(server.getUrl())).createClient();

        SignedEvent event = token.signEvent(new DeviceEvent(SERIAL, 1000001, new Date(), 1010, "", ""));
        // signEvent attaches the certificate from the token's registration info.
        assertArrayEquals(token.getTokenRegistrationInfo().getCertificate(), event.getSignature().getCertificate());
        client.sendEvent(event);
        assertEquals(1, server.getEvents().size());

        // The token builds the request, the server answers it, and the token must accept the
        // answer.
        assertTrue(token.acceptTimeSyncTicket(client.synchronizeTime(token.generateTimeSyncRequest())));

        String json = "{\"serial_number\":\"" + SERIAL + "\",\"unp\":\"190000001\",\"cashbox_number\":1000001}";
        StringBuilder secret = new StringBuilder();
        // The Secret header is the lowercase hex MD5 of the serial, the JSON body and the cashbox
        // number joined together; with it the state call returns 200.
        for (byte b : MessageDigest.getInstance("MD5").digest((SERIAL + json + 1000001).getBytes(StandardCharsets.UTF_8))) {
            secret.append(String.format("%02x", b));
        }
        HttpResponse response = client.execute(new HttpRequest.Builder().url("/api/v2/state")
                .post(new HttpRequestBody("application/json", json.getBytes(StandardCharsets.UTF_8)))
                .addHeader("Accept", "application/json").addHeader("Client", SERIAL)
                .addHeader("Secret", secret.toString()).build());
        assertEquals(200, response.getCode());
        assertTrue(new String(response.getBody(), StandardCharsets.UTF_8).contains("\"blocked_kko\":false"));
    }
}

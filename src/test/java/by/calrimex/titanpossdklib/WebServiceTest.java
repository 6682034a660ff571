/*
 * Tests the local fiscal HTTP service as its main assembles it. An FModule is built over a
 * software token and a FiscalServerStub, then a WebService serves it on port 61221. start()
 * creates a test PKI, publishes its root certificate and CRL, sets the system properties that the
 * module and token read, and waits until the port is free. Each test drives the service through
 * call(), which adds the X-API-KEY derived from the token serial and parses the JSON reply. stop()
 * tears everything down and clears every property the tests set. restart() and
 * finitEndsTheProcess() replace fm and ws, so helpers always use the current fields.
 */
package by.calrimex.titanpossdklib;

import by.calrimex.skodocumens.SkoDocumentMZReport;
import by.peltelin.crypto.conscrypt.StaticCACertStore;
import by.peltelin.fiscal.hidapi.usb.UsbBackendFactory;
import by.peltelin.stub.fiscalserver.FiscalServerStub;
import by.peltelin.stub.fiscalserver.TestPki;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The local fiscal service as its main joins it (FModule, then WebService on 127.0.0.1:61221) on
 * the stand-in token and the stand-in fiscal server, its routes called over HTTP with JSON.
 */
class WebServiceTest {

    /**
     * Given to the token as softtoken.serial. /getRegInfo must return it, and the API key is
     * derived from it.
     */
    private static final String SERIAL = "SKO01123456789";
    private static final String PIN = "1234";
    /**
     * Two goods, 3.00 + 2.50 = 5.50, paid fully in cash. The X-report sums in the shift test are
     * built from this figure.
     */
    private static final String SALE = "{\"Goods\":["
            + "{\"Title\":\"Bread\",\"Section\":1,\"Code\":4810000000011,\"Count\":2,\"Sum\":3.00},"
            + "{\"Title\":\"Milk\",\"Section\":2,\"Code\":4810000000028,\"Count\":1,\"Sum\":2.50}],"
            + "\"TotalGoodsSum\":5.50,\"TotalSum\":5.50,\"TotalCashSum\":5.50,"
            + "\"AuxCheckData\":{\"Payments\":[{\"Sum\":5.50,\"TypeFlag\":1}]}}";

    @TempDir
    Path dir;

    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * These three fields are replaced by restart() and finitEndsTheProcess(), and stop() works on
     * whatever they hold at the end.
     */
    private FiscalServerStub server;
    private FModule fm;
    private WebService ws;

    @BeforeEach
    void start() throws Exception {
        // One PKI serves both as the server's certificate source and as its CA. Its root
        // certificate and CRL are written for StaticCACertStore, and its root key store goes to
        // the token through softtoken.ca.
        TestPki pki = new TestPki("Stand-in Root CA");
        server = new FiscalServerStub(pki, pki, 0);
        server.setTicketsAtOnce(true);
        Path caDir = Files.createDirectories(dir.resolve("ca"));
        Files.write(caDir.resolve("root.cer"), pki.getRootCertificate().getEncoded());
        Files.write(caDir.resolve("root.crl"), pki.getCrl().getEncoded());
        pki.saveRootKeyStore(dir.resolve("root.p12"), "ca".toCharArray());
        // All of these properties are set before the FModule is created and initialised. stop()
        // clears them again, so tests do not leak them into each other.
        System.setProperty(StaticCACertStore.CA_DIR_PROPERTY, caDir.toString());
        System.setProperty(UsbBackendFactory.BACKEND_PROPERTY, "by.peltelin.stub.fiscaltoken.SoftTokenBackend");
        System.setProperty("softtoken.serial", SERIAL);
        System.setProperty("softtoken.ca", dir.resolve("root.p12").toString());
        System.setProperty("softtoken.caPassword", "ca");
        Path base = Files.createDirectories(dir.resolve("base"));

        // as WebService.main: the module with the server URL and the work folder, init, then the server
        fm = new FModule(server.getUrl(), "", "", base.toString());
        // Setup stops here if the module cannot reach the token or the server, and getLastError()
        // is shown as the failure message.
        assertTrue(fm.init(), fm.getLastError());
        ws = new WebService(fm);
        run();
    }

    /** Starts the server; the port is fixed, so a run of these tests elsewhere on this machine is waited for. */
    private void run() throws InterruptedException {
        // Retries every 200 ms for up to 120 s while run() returns false, so a concurrent run
        // holding port 61221 can finish first.
        long deadline = System.currentTimeMillis() + 120000;
        while (!ws.run()) {
            assertTrue(System.currentTimeMillis() < deadline, "port 61221 stays taken");
            Thread.sleep(200);
        }
    }

    @AfterEach
    void stop() {
        // The HTTP service is stopped before the stub server, then the properties are cleared,
        // including DoStartWorkers and Currencies, which only some tests set.
        ws.stop();
        server.close();
        for (String name : new String[]{StaticCACertStore.CA_DIR_PROPERTY, UsbBackendFactory.BACKEND_PROPERTY,
                "softtoken.serial", "softtoken.ca", "softtoken.caPassword", "DoStartWorkers", "Currencies"}) {
            System.clearProperty(name);
        }
    }

    @Test
    void startReportsTheTokenAndGuardsTheRoutes() throws Exception {
        // Routes that read registration data and the certificate answer before any PIN is given.
        assertTrue(call("/init", "").path("Result").asBoolean());
        JsonNode reg = call("/getRegInfo", "");
        assertEquals(SERIAL, reg.path("SerialNumber").asText());
        assertEquals(190000001L, reg.path("Unp").asLong());
        assertEquals("1000001", reg.path("CashRegisterID").asText());
        assertTrue(reg.path("IsRegistreted").asBoolean());
        assertEquals("ул. Тестовая, 1", reg.path("TradeAddr").asText());
        assertEquals("1.18.00400", reg.path("SkoVersion").asText());
        JsonNode cert = call("/checkCertificate", "");
        assertTrue(cert.path("Result").asBoolean(), cert.toString());
        assertTrue(cert.path("CertificateState").asBoolean());
        // before the PIN the shift state is not loaded: the module is in error and gives no status
        assertTrue(call("/inError", "").path("Result").asBoolean());
        assertEquals("Необходима аутентификация PIN кодом", call("/info", "").path("ErrorText").asText());
        assertFalse(call("/getXreport", "").path("Result").asBoolean());

        // open() is used directly because call() asserts status 200. Requests with no key and with
        // a wrong key must both be rejected with 401.
        assertEquals(401, open("/isShiftOpened", "", null).getResponseCode());
        assertEquals(401, open("/isShiftOpened", "", "12345").getResponseCode());
        assertTrue(call("/pinCodeAuth", pin(PIN)).path("Result").asBoolean());
        assertFalse(call("/inError", "").path("Result").asBoolean());
        JsonNode info = call("/info", "");
        assertTrue(info.path("Result").asBoolean(), info.toString());
        // After the PIN, the module leaves its error state and numbering starts at check 1.
        assertEquals(1, info.path("NextCheckNumber").asInt());

        // a token below the minimal firmware x.16 is refused, one above it taken ("100" < "16" as text)
        try {
            System.setProperty("softtoken.version", "1.15.00400");
            FModule old = new FModule(server.getUrl(), "", "", dir.toString());
            // Each module here is built on dir instead of base. finit() is called on each before
            // the next one is created.
            assertFalse(old.init());
            assertEquals("Версия СКО не поддерживается, минимальная версия x.16", old.getLastError());
            old.finit();
            System.setProperty("softtoken.version", "1.100.00400");
            FModule newer = new FModule(server.getUrl(), "", "", dir.toString());
            assertTrue(newer.init(), newer.getLastError());
            newer.finit();
        } finally {
            // Cleared in finally, so a failed assertion does not leave the old version set for
            // later tests.
            System.clearProperty("softtoken.version");
        }

        File out = dir.resolve("nobase.log").toFile();
        // The child gets no -D properties and so has no BasePath. It must exit with code 1 and
        // print the reason.
        Process noBase = java(new ArrayList<>(), out, "by.calrimex.titanpossdklib.WebService");
        assertTrue(noBase.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, noBase.exitValue());
        assertTrue(Files.readString(out.toPath()).contains("BasePath is empty"));
    }

    @Test
    void pinCodeAuthTakesTheRightPinOnly() throws Exception {
        // A wrong PIN gives Result false with a non-empty error, and the module keeps asking for
        // PIN authentication.
        JsonNode wrong = call("/pinCodeAuth", pin("9999"));
        assertFalse(wrong.path("Result").asBoolean());
        assertFalse(wrong.path("ErrorText").asText().isEmpty());
        assertEquals("Необходима аутентификация PIN кодом", call("/info", "").path("ErrorText").asText());

        JsonNode right = call("/pinCodeAuth", pin(PIN));
        assertTrue(right.path("Result").asBoolean(), right.toString());
        assertTrue(call("/info", "").path("Result").asBoolean());

        // a new session after /close sends the token's documents again
        assertTrue(call("/close", "").path("Result").asBoolean());
        assertTrue(call("/pinCodeAuth", pin(PIN)).path("Result").asBoolean());
        assertTrue(call("/openShift", "").path("Result").asBoolean());
        // After /close and a new PIN session, opening the shift must leave exactly one document on
        // the token.
        waitFor(() -> documentsOnToken() == 1);
    }

    @Test
    void shiftWritesNumberedDocumentsAndCountsThem() throws Exception {
        System.setProperty("DoStartWorkers", "false");
        call("/pinCodeAuth", pin(PIN));
        assertFalse(call("/isShiftOpened", "").path("Result").asBoolean());
        assertTrue(call("/openShift", "").path("Result").asBoolean());
        assertTrue(call("/isShiftOpened", "").path("Result").asBoolean());

        // Document numbers run from 1 to 7 across deposit, withdrawal, issuing cash, the sale, its
        // rollback, the third-party sale and the refund.
        assertDocument(call("/deposit", "{\"Sum\":100.00}"), 1);
        assertDocument(call("/withdraw", "{\"Sum\":20.00}"), 2);
        assertDocument(call("/issuingcash", "{\"Sum\":5.00}"), 3);
        assertDocument(call("/mcheck", SALE), 4);
        // Rolls back document 4 with the same two goods and the same 5.50 total.
        assertDocument(call("/mrollback", "{\"DocNoRollback\":4,\"TotalSum\":5.50,\"TotalCashSum\":5.50,\"Goods\":["
                + "{\"Title\":\"Bread\",\"Section\":1,\"Code\":4810000000011,\"Count\":2,\"Sum\":3.00},"
                + "{\"Title\":\"Milk\",\"Section\":2,\"Code\":4810000000028,\"Count\":1,\"Sum\":2.50}]}"), 5);
        // The second sale replaces the payment type flag with a description and adds
        // UnpThirdParty. The report checks below count it as the third-party sale.
        assertDocument(call("/mcheck", SALE.replace("\"TypeFlag\":1", "\"Description\":\"cash\"")
                .replace("\"TotalSum\"", "\"UnpThirdParty\":191234567,\"TotalSum\"")), 6);
        assertDocument(call("/mrefund", "{\"Goods\":[{\"Title\":\"Advance\",\"Section\":2,\"CodeType\":4,"
                + "\"Code\":4810000000028,\"Count\":1,\"Price\":2.50}],\"TotalSum\":2.50,\"TotalCashSum\":2.50}"), 7);
        // Cancellation only reports Result. The next numbered document, the withdrawal below, gets
        // number 8, which follows the refund's 7.
        assertTrue(call("/cancellation", "{\"Sum\":1.00,\"CorrectionsCount\":1,\"CorrectionsSum\":0.50}").path("Result").asBoolean());

        // A sale with no goods but a 5.50 total is refused, and the error text must quote 5.50.
        JsonNode empty = call("/mcheck", "{\"Goods\":[],\"TotalGoodsSum\":5.50,\"TotalSum\":5.50,\"TotalCashSum\":5.50}");
        assertFalse(empty.path("Result").asBoolean());
        assertTrue(empty.path("ErrorText").asText().contains("5.50"), empty.toString());
        // 1000.00 is more than the 78.00 in the till at this point.
        JsonNode overdraw = call("/withdraw", "{\"Sum\":1000.00}");
        assertFalse(overdraw.path("Result").asBoolean());
        assertEquals("В кассе недостаточно наличных", overdraw.path("ErrorText").asText());

        JsonNode x = call("/getXreport", "").path("Report");
        JsonNode byn = x.path("CurrCounters").path(0);
        // The two /mcheck calls give SalesCount 2 and SaleSum 5.50 × 2 = 11.00. CancelSum is the
        // 1.00 from /cancellation.
        assertEquals(2, x.path("SalesCount").asInt());
        assertEquals(0, new BigDecimal("11.00").compareTo(byn.path("SaleSum").decimalValue()));
        assertEquals(1, byn.path("RollbackCount").asInt());
        assertEquals(1, byn.path("MoneyBackCount").asInt());
        assertEquals(0, new BigDecimal("1.00").compareTo(byn.path("CancelSum").decimalValue()));
        // the third-party sale sets its block of the report, the refunded advance is counted as one
        assertEquals(2, byn.path("AuxZDataStatus").asInt());
        assertEquals(1, byn.path("ThirdPartyCount").asInt());
        JsonNode advance = null;
        for (JsonNode entry : byn.path("RExpanded").path("ExpandedReportList")) {
            // Keeps the last ExpandedReportList entry whose EType is 10 and checks its refund sum
            // against the 2.50 refund.
            advance = entry.path("EType").asInt() == 10 ? entry : advance;
        }
        assertEquals(0, new BigDecimal("2.50").compareTo(advance.path("RefundSum").decimalValue()), byn.toString());
        // 100 - 20 - 5 + 5.50 - 5.50 + 5.50 - 2.50
        BigDecimal cash = x.path("CashInAll").path("BYN").decimalValue();
        assertEquals(0, new BigDecimal("78.00").compareTo(cash), x.toString());

        // Closing is refused here. After the whole 78.00 is withdrawn as document 8, the same call
        // succeeds with Z-report number 1.
        assertFalse(call("/closeShift", "").path("Result").asBoolean());
        assertDocument(call("/withdraw", "{\"Sum\":78.00}"), 8);
        JsonNode z = call("/closeShift", "");
        assertTrue(z.path("Result").asBoolean(), z.toString());
        assertEquals(1, z.path("Report").path("DocNumber").asInt());
        assertEquals(2, z.path("Report").path("SalesCount").asInt());
        assertFalse(call("/isShiftOpened", "").path("Result").asBoolean());
    }

    @Test
    void shiftStateSurvivesARestart() throws Exception {
        // Both properties have to be set before restart(), so the new FModule starts with them.
        // stop() clears them afterwards.
        System.setProperty("DoStartWorkers", "false");
        System.setProperty("Currencies", "BYN,USD");
        restart();
        call("/pinCodeAuth", pin(PIN));
        call("/openShift", "");
        StringBuilder goods = new StringBuilder();
        // Builds one item of 1.00 for each section from 1 to 30, so the sale total is 30.00 and
        // the X report has 30 expanded entries.
        for (int section = 1; section <= 30; section++) {
            goods.append(section == 1 ? "" : ",").append("{\"Title\":\"Item\",\"Section\":").append(section)
                    .append(",\"Code\":4810000000011,\"Count\":1,\"Sum\":1.00}");
        }
        // a sale of 30 sections, then totals for one of the two currencies
        assertDocument(call("/mcheck", "{\"Goods\":[" + goods + "],\"TotalGoodsSum\":30.00,\"TotalSum\":30.00,"
                + "\"TotalCashSum\":30.00}"), 1);
        // USD is accepted here because Currencies lists it. The settings test, without this
        // property, gets a refusal.
        assertTrue(call("/setCumulativeTotals", "{\"USD\":7.00}").path("Result").asBoolean());

        // the service starts again on the same folder: the state comes back from its file
        restart();
        // The PIN is needed again after the restart before the X report can be read.
        assertTrue(call("/pinCodeAuth", pin(PIN)).path("Result").asBoolean());
        JsonNode x = call("/getXreport", "").path("Report");
        assertEquals(1, x.path("SalesCount").asInt(), x.toString());
        assertEquals(30, x.path("CurrCounters").path(0).path("RExpanded").path("ExpandedReportList").size());
        // The BYN cumulative total comes from the 30.00 sale, and the USD total is the 7.00 set
        // before the restart.
        assertEquals(0, new BigDecimal("30").compareTo(x.path("CumulativeTotals").path("BYN").decimalValue()));
        assertEquals(0, new BigDecimal("7").compareTo(x.path("CumulativeTotals").path("USD").decimalValue()));
        assertTrue(call("/isShiftOpened", "").path("Result").asBoolean());
    }

    /** Stops the service and starts it again as main does, on the same work folder. */
    private void restart() throws Exception {
        // Stops the service and builds a new module on the same base folder, so the shift state
        // file written by the old module is read again.
        ws.stop();
        fm = new FModule(server.getUrl(), "", "", dir.resolve("base").toString());
        assertTrue(fm.init(), fm.getLastError());
        ws = new WebService(fm);
        run();
    }

    @Test
    void refundWithoutGoodsIsAnswered() throws Exception {
        call("/pinCodeAuth", pin(PIN));
        call("/openShift", "");
        // A refund with totals but no goods is refused, and the error text must quote 2.50.
        JsonNode refund = call("/mrefund", "{\"TotalSum\":2.50,\"TotalCashSum\":2.50}");
        assertFalse(refund.path("Result").asBoolean());
        assertTrue(refund.path("ErrorText").asText().contains("2.50"), refund.toString());
    }

    @Test
    void aStateFileThatCannotBeWrittenIsReported() throws Exception {
        call("/pinCodeAuth", pin(PIN));
        // A directory with the state file's name takes its place, so writing the state fails. The
        // shift still opens, but ErrorText must report the failure.
        Path state = dir.resolve("base").resolve("shift_state.bin");
        Files.deleteIfExists(state);
        Files.createDirectory(state);
        JsonNode open = call("/openShift", "");
        assertTrue(open.path("Result").asBoolean(), open.toString());
        assertFalse(open.path("ErrorText").asText().isEmpty(), open.toString());
    }

    @Test
    void aReportHoldingFewerCurrenciesThanItAnnouncesReadsAsTheRecordsItHolds() {
        SkoDocumentMZReport two = report("BYN", "USD");
        SkoDocumentMZReport one = report("BYN");
        SkoDocumentMZReport read = new SkoDocumentMZReport();
        // The two-currency content is cut to the length of a one-currency report. Reading it must
        // succeed with only the BYN record, and USD must come back null.
        assertTrue(read.deserializeContent(Arrays.copyOf(two.Content, one.Content.length)), read.getLastError());
        assertTrue(read.convertToText().contains("--------- BYN ---------"));
        assertNull(read.getCurrRec("USD"));
    }

    private static SkoDocumentMZReport report(String... currencies) {
        SkoDocumentMZReport report = new SkoDocumentMZReport();
        // CurrCount and the named records are set together before serialising, so each report
        // announces exactly as many currencies as it holds.
        report.CurrCount = currencies.length;
        report.CurrCounters = new SkoDocumentMZReport.CurrencyRec[currencies.length];
        for (int i = 0; i < currencies.length; i++) {
            report.CurrCounters[i] = new SkoDocumentMZReport.CurrencyRec();
            report.CurrCounters[i].CurrencyName = currencies[i];
        }
        assertTrue(report.serializeDocument(), report.getLastError());
        return report;
    }

    @Test
    void documentsReachTheServerAndComeBack() throws Exception {
        call("/pinCodeAuth", pin(PIN));
        call("/openShift", "");
        // The next check number goes from 1 to 2 when the sale is made.
        assertEquals(1, call("/getNextCheckNumber", "").path("Result").asLong());
        assertDocument(call("/mcheck", SALE), 1);
        assertEquals(2, call("/getNextCheckNumber", "").path("Result").asLong());

        // everything but the newest shift state, which is kept back on the token, is accepted
        waitFor(() -> fm.getSko().getToken() != null && documentsOnToken() == 1);
        // Among the documents the server accepted, one must have first content byte 10, the same
        // type that is asked for through DocTypes below.
        assertTrue(server.getAcceptedDocuments().values().stream()
                .anyMatch(doc -> Base64.getDecoder().decode(doc.path("content").asText())[0] == 10));

        // Downloading number 1 with type 10 returns the sale as kind MCheck, with its 5.50 total.
        JsonNode loaded = call("/downloadDocument", "{\"DocNumber\":1,\"DocTypes\":[10]}");
        assertTrue(loaded.path("Result").asBoolean(), loaded.toString());
        assertEquals("MCheck", loaded.path("Kind").asText());
        assertEquals(0, new BigDecimal("5.50").compareTo(loaded.path("Document").path("TotalSum").decimalValue()));
        // Number 99 was never issued, so the download is refused.
        JsonNode missing = call("/downloadDocument", "{\"DocNumber\":99,\"DocTypes\":[10]}");
        assertFalse(missing.path("Result").asBoolean());
    }

    @Test
    void settingsChangeTheStateAndTelemetryReachesTheServer() throws Exception {
        call("/pinCodeAuth", pin(PIN));
        call("/openShift", "");
        assertTrue(call("/setOrders", "{\"Enabled\":true,\"OrdersCount\":3,\"OrdersSum\":30.00}").path("Result").asBoolean());
        assertTrue(call("/setCashInForced", "{\"BYN\":50.00}").path("Result").asBoolean());
        assertTrue(call("/setCumulativeTotals", "{\"BYN\":1000.00}").path("Result").asBoolean());
        // Currencies is not set in this test, and the USD total is refused here.
        assertFalse(call("/setCumulativeTotals", "{\"USD\":1.00}").path("Result").asBoolean());

        // /info reports the forced cash-in amount of 50.00 as CashIn.
        assertEquals(0, new BigDecimal("50.00").compareTo(call("/info", "").path("CashIn").decimalValue()));
        JsonNode x = call("/getXreport", "").path("Report");
        assertEquals(1, x.path("CurrCounters").path(0).path("AuxZDataStatus").asInt());
        assertEquals(3, x.path("CurrCounters").path(0).path("OrdersCount").asInt());
        assertEquals(0, new BigDecimal("1000").compareTo(x.path("CumulativeTotals").path("BYN").decimalValue()));

        // the server takes the calls of a token it knows from its events
        waitFor(() -> server.getAcceptedDocuments().values().stream()
                .anyMatch(doc -> Base64.getDecoder().decode(doc.path("content").asText())[0] == (byte) 0xF0));
        // Telemetry without a version is refused. With a version it reaches the server, together
        // with the token serial and shiftOpened "1".
        assertFalse(call("/sendTelemetry", "{\"app\":\"pos\"}").path("Result").asBoolean());
        assertTrue(call("/sendTelemetry", "{\"version\":\"2.1\",\"app\":\"pos\"}").path("Result").asBoolean());
        waitFor(() -> !server.getTelemetry().isEmpty());
        JsonNode telemetry = server.getTelemetry().get(0);
        assertEquals(SERIAL, telemetry.path("serial").asText());
        assertEquals("2.1", telemetry.path("version").asText());
        assertEquals("1", telemetry.path("params").path("shiftOpened").asText());
        assertEquals("pos", telemetry.path("params").path("app").asText());

        // /close must leave the module's token uninitialised.
        assertTrue(call("/close", "").path("Result").asBoolean());
        assertFalse(fm.getSko().isInitizlied());
    }

    @Test
    void finitEndsTheProcess() throws Exception {
        // Stops this test's own service to free port 61221 for the child process.
        ws.stop();
        List<String> props = new ArrayList<>();
        props.add("-DBasePath=" + Files.createDirectories(dir.resolve("child")));
        props.add("-Dserver=" + server.getUrl());
        // The random serial, "SKO02" plus nine digits, lets servesToken() tell the child's answer
        // apart from any other service on the port.
        String serial = String.format("SKO02%09d", new Random().nextInt(1000000000));
        props.add("-Dsofttoken.serial=" + serial);
        // Passes this JVM's CA folder, backend and token CA properties on to the child, since they
        // are still set from start().
        for (String name : new String[]{StaticCACertStore.CA_DIR_PROPERTY, UsbBackendFactory.BACKEND_PROPERTY,
                "softtoken.ca", "softtoken.caPassword"}) {
            props.add("-D" + name + "=" + System.getProperty(name));
        }
        // the child's own token must answer on the port before it is told to end; while the port
        // is taken (these tests running elsewhere on this machine) the child exits and is started again
        long deadline = System.currentTimeMillis() + 120000;
        Process child = java(props, dir.resolve("child.log").toFile(), "by.calrimex.titanpossdklib.WebService");
        try {
            // Polls until the child serves its own serial. A child that has died, for example on a
            // taken port, is started again until the 120 s deadline.
            while (!servesToken(serial)) {
                if (!child.isAlive()) {
                    assertTrue(System.currentTimeMillis() < deadline, "port 61221 stays taken");
                    child = java(props, dir.resolve("child.log").toFile(), "by.calrimex.titanpossdklib.WebService");
                }
                Thread.sleep(200);
            }
            // /finit must make the child exit on its own with code 0 within 30 s.
            assertTrue(call("/finit", "").path("Result").asBoolean());
            assertTrue(child.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, child.exitValue());
        } finally {
            // The child is always killed here. A fresh WebService gives stop() in @AfterEach a
            // service object to call stop() on.
            child.destroyForcibly();
            ws = new WebService(fm);
        }
    }

    private boolean servesToken(String serial) {
        try {
            // Only IOException is caught, so a refused connection reads as false and the polling
            // goes on. A non-200 status still fails the assertion in call().
            return serial.equals(call("/getRegInfo", "").path("SerialNumber").asText());
        } catch (IOException e) {
            return false;
        }
    }

    private static String pin(String pin) {
        return "{\"Pin\":\"" + pin + "\",\"Cashier\":\"Anna\"}";
    }

    /**
     * Every numbered document must report success, the given number, currency BYN and a non-empty
     * UID.
     */
    private static void assertDocument(JsonNode doc, int number) {
        assertTrue(doc.path("Result").asBoolean(), doc.toString());
        assertEquals(number, doc.path("Number").asInt());
        assertEquals("BYN", doc.path("Currency").asText());
        assertFalse(doc.path("UID").asText().isEmpty());
    }

    private int documentsOnToken() {
        try {
            // Any exception, including a missing token, gives -1, so waitFor() keeps polling
            // instead of failing.
            return fm.getSko().getToken().getDocumentsCount();
        } catch (Exception e) {
            return -1;
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms and fails after 40 s.
        long deadline = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(100);
        }
    }

    /** The X-API-KEY, as the service's own helper derives it from the token serial. */
    private String apiKey() throws IOException {
        // initYK() fills the static field mValue from the current module, so it is called again
        // before every read.
        new WebFmHelper(fm).initYK();
        try {
            Field value = WebFmHelper.class.getDeclaredField("mValue");
            value.setAccessible(true);
            // mValue is static, so it is read with a null target.
            return (String) value.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    private JsonNode call(String route, String json) throws IOException {
        // Every call derives the key afresh from the current fm, which keeps it correct after
        // restart().
        HttpURLConnection con = open(route, json, apiKey());
        // A non-200 answer fails the test with the route as the message, before any JSON is
        // parsed.
        assertEquals(200, con.getResponseCode(), route);
        try (InputStream in = con.getInputStream()) {
            return mapper.readTree(in);
        }
    }

    /**
     * Returns the connection without reading the response, so callers can check the status code
     * themselves. The X-API-KEY header is sent only when key is non-null.
     */
    private static HttpURLConnection open(String route, String json, String key) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:61221" + route).openConnection();
        con.setRequestMethod("POST");
        if (key != null) {
            con.setRequestProperty("X-API-KEY", key);
        }
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
            // The body is always written, even when json is "".
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return con;
    }

    /** Starts a class's main in a child JVM as run.sh does, its output going to a file. */
    static Process java(List<String> props, File out, String mainClass, String... args) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        for (String pkg : new String[]{"util", "x509", "pkcs", "provider"}) {
            command.add("--add-exports");
            command.add("java.base/sun.security." + pkg + "=ALL-UNNAMED");
        }
        // Unlike MainTest's launcher, no token properties are added here, and the child runs in
        // the test JVM's working folder.
        command.addAll(props);
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(mainClass);
        command.addAll(List.of(args));
        // Output and errors are merged into the given file. The caller waits for the child and
        // kills it.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
    }
}

/*
 * Serves HTTPS on loopback, and every handler shares in-memory state: submitDocument stores each
 * document under its token serial and id and signs an accepted ticket, which is fetched through
 * /tickets/ unless ticketsAtOnce is set. Events, and stored custom documents whose content starts
 * with 0xF0, map a serial to its cash register number, and events also record its certificate. Any
 * /proxy/ call other than /api/system/get checks an MD5 of serial, body and that number, so an
 * event or such a document must arrive first. Each handler returns an Answer that handle writes,
 * and any exception becomes a 400 text reply.
 */
package by.peltelin.stub.fiscalserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the fiscal server (replaces the operator's HTTPS server that the SDK's
 * FiscalClient, RevocationService and the fiscal service's /proxy/ calls talk to). Listens on
 * loopback only, over HTTPS with a certificate from a {@link TestPki} made at start.
 * <p>
 * It keeps what it receives: documents are checked and answered with a ticket behind a
 * {@code Location} that the client polls, accepted ones carry an acknowledgement signed with the
 * server key; signed events (refused when the PKI has revoked the token certificate) and the
 * event documents the fiscal service stores give the token serial its cash register number,
 * which the /proxy/ calls need to check their {@code Client}/{@code Secret} headers.
 */
public class FiscalServerStub implements AutoCloseable {
    public static final int ACCEPTED = 36864;
    public static final int PENDING = 36865;
    public static final int DUPLICATE = 36866;
    public static final int INVALID = 36867;

    private final ObjectMapper mapper = new ObjectMapper();
    private final TestPki pki;
    private final KeyPair signingKeys;
    private final HttpsServer server;
    private final X509Certificate tlsCertificate;
    private final AtomicInteger ticketCounter = new AtomicInteger();
    private final Map<String, ObjectNode> tickets = new ConcurrentHashMap<>();
    private final Map<String, JsonNode> acceptedDocuments = new ConcurrentHashMap<>();
    private final Map<String, Long> cashRegisters = new ConcurrentHashMap<>();
    private final Map<String, X509Certificate> tokenCertificates = new ConcurrentHashMap<>();
    private final List<JsonNode> events = new CopyOnWriteArrayList<>();
    private final List<JsonNode> telemetry = new CopyOnWriteArrayList<>();

    /**
     * @param pki    the PKI whose CRL is served and whose token certificates are checked
     * @param tlsPki the PKI that issues the TLS certificate (another one acts as an untrusted server)
     * @param port   0 for a free port
     */
    public FiscalServerStub(TestPki pki, TestPki tlsPki, int port) throws Exception {
        this.pki = pki;
        this.signingKeys = TestPki.generateKeyPair();
        KeyPair tlsKeys = TestPki.generateKeyPair();
        tlsCertificate = tlsPki.issueServerCertificate(tlsKeys.getPublic());

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        char[] password = "stand-in".toCharArray();
        keyStore.setKeyEntry("server", tlsKeys.getPrivate(), password,
                new Certificate[]{tlsCertificate, tlsPki.getRootCertificate()});
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/documents/fiscal/", exchange -> handle(exchange, this::submitDocument));
        server.createContext("/documents/custom/", exchange -> handle(exchange, this::submitDocument));
        server.createContext("/tickets/", exchange -> handle(exchange, this::getTicket));
        server.createContext("/events/", exchange -> handle(exchange, this::event));
        server.createContext("/timesync/", exchange -> handle(exchange, this::timeSync));
        server.createContext("/getcrl/", exchange -> handle(exchange, this::crl));
        server.createContext("/proxy/", exchange -> handle(exchange, this::proxy));
        server.start();
    }

    /**
     * Runs the stand-in: {@code FiscalServerStub <port> <folder>}. The root certificate and CRL go
     * to the folder, for the static CA store of the client (by.peltelin.crypto.conscrypt.caDir),
     * and the root key to root.p12 there (password "stand-in"), for the software token's
     * softtoken.ca.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: FiscalServerStub <port> <CA folder>");
            System.exit(2);
        }
        TestPki pki = new TestPki("Stand-in Root CA");
        FiscalServerStub server = new FiscalServerStub(pki, pki, Integer.parseInt(args[0]));
        java.nio.file.Path folder = java.nio.file.Files.createDirectories(java.nio.file.Paths.get(args[1]));
        java.nio.file.Files.write(folder.resolve("root.cer"), pki.getRootCertificate().getEncoded());
        java.nio.file.Files.write(folder.resolve("root.crl"), pki.getCrl().getEncoded());
        pki.saveRootKeyStore(folder.resolve("root.p12"), "stand-in".toCharArray());
        System.out.println("Fiscal server stand-in at " + server.getUrl() + ", CA files in " + folder.toAbsolutePath());
    }

    public String getUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public X509Certificate getTlsCertificate() {
        return tlsCertificate;
    }

    public List<JsonNode> getEvents() {
        return events;
    }

    public Map<String, JsonNode> getAcceptedDocuments() {
        return acceptedDocuments;
    }

    public List<JsonNode> getTelemetry() {
        return telemetry;
    }

    private volatile boolean ticketsAtOnce;

    /**
     * With true, an accepted document is answered with its final ticket at once instead of behind
     * a Location to poll.
     */
    public void setTicketsAtOnce(boolean atOnce) {
        ticketsAtOnce = atOnce;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private interface Handler {
        Answer handle(HttpExchange exchange, byte[] body) throws Exception;
    }

    private static final class Answer {
        final int code;
        final byte[] body;
        final String location;

        Answer(int code, byte[] body, String location) {
            this.code = code;
            this.body = body;
            this.location = location;
        }
    }

    private void handle(HttpExchange exchange, Handler handler) throws IOException {
        Answer answer;
        try (InputStream in = exchange.getRequestBody()) {
            answer = handler.handle(exchange, in.readAllBytes());
        } catch (Exception e) {
            answer = text(400, e.getMessage() == null ? e.toString() : e.getMessage());
        }
        if (answer.location != null) {
            exchange.getResponseHeaders().add("Location", answer.location);
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(answer.code, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
        exchange.close();
    }

    private Answer json(int code, JsonNode node) throws IOException {
        return new Answer(code, mapper.writeValueAsBytes(node), null);
    }

    private static Answer text(int code, String message) {
        return new Answer(code, message.getBytes(StandardCharsets.UTF_8), null);
    }

    private static boolean isPost(HttpExchange exchange) {
        return "POST".equals(exchange.getRequestMethod());
    }

    /**
     * A refused document is answered at once with its final ticket; an accepted one is answered
     * "pending" with a Location, where the accepted ticket waits for the first poll.
     */
    private Answer submitDocument(HttpExchange exchange, byte[] body) throws Exception {
        if (!isPost(exchange)) {
            return text(405, "POST only");
        }
        JsonNode document = mapper.readTree(body);
        String id = document.path("id").asText("");
        ObjectNode ticket = mapper.createObjectNode();
        if (id.isEmpty() || document.path("content").asText("").isEmpty()
                || document.path("sign").asText("").isEmpty() || document.path("tokenSerial").asText("").isEmpty()) {
            ticket.put("statusCode", INVALID);
            ticket.put("message", "Документ не содержит идентификатора, данных или подписи");
        } else if (acceptedDocuments.putIfAbsent(key(document.path("tokenSerial").asText(), id), document) != null) {
            ticket.put("statusCode", DUPLICATE);
            ticket.put("message", "Документ уже принят");
        } else {
            byte[] content = Base64.getDecoder().decode(document.path("content").asText());
            if (content.length > 5 && content[0] == (byte) 0xF0) {
                // an event the fiscal service stored as a custom document: its JSON names the cash register
                JsonNode event = mapper.readTree(Arrays.copyOfRange(content, 5, content.length));
                cashRegisters.put(document.path("tokenSerial").asText(), event.path("CashRegisterId").asLong());
            }
            byte[] request = hexToBytes(id);
            ticket.put("statusCode", ACCEPTED);
            ticket.put("request", request);
            ticket.put("sign", sign(request));
        }
        if (ticket.path("statusCode").asInt() != ACCEPTED || ticketsAtOnce) {
            return json(200, ticket);
        }
        String ticketId = String.valueOf(ticketCounter.incrementAndGet());
        tickets.put(ticketId, ticket);
        ObjectNode pending = mapper.createObjectNode();
        pending.put("statusCode", PENDING);
        return new Answer(201, mapper.writeValueAsBytes(pending), getUrl() + "/tickets/" + ticketId);
    }

    private Answer getTicket(HttpExchange exchange, byte[] body) throws Exception {
        String path = exchange.getRequestURI().getPath();
        ObjectNode ticket = tickets.get(path.substring("/tickets/".length()));
        return ticket == null ? text(404, "No ticket " + path) : json(200, ticket);
    }

    /**
     * An event must carry a signature and the token certificate; a certificate of this PKI must
     * not be revoked.
     */
    private Answer event(HttpExchange exchange, byte[] body) throws Exception {
        if (!isPost(exchange)) {
            return text(405, "POST only");
        }
        JsonNode event = mapper.readTree(body);
        JsonNode signature = event.path("signature");
        if (signature.path("value").asText("").isEmpty() || signature.path("certificate").asText("").isEmpty()) {
            return text(400, "Event is not signed");
        }
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getDecoder().decode(signature.path("certificate").asText())));
        if (certificate.getIssuerX500Principal().equals(pki.getRootCertificate().getSubjectX500Principal())
                && pki.getCrl().isRevoked(certificate)) {
            return text(403, "Token certificate is revoked");
        }
        String serial = event.path("tokenSerial").asText();
        cashRegisters.put(serial, event.path("cashRegisterId").asLong());
        tokenCertificates.put(serial, certificate);
        events.add(event);
        return new Answer(201, new byte[0], null);
    }

    /**
     * The token's request is answered with the request followed by the server's current time (ms
     * since 1970, 8 bytes little-endian), signed with the server key.
     */
    private Answer timeSync(HttpExchange exchange, byte[] body) throws Exception {
        if (!isPost(exchange)) {
            return text(405, "POST only");
        }
        JsonNode request = mapper.readTree(body);
        if (request.path("document").asText("").isEmpty() || request.path("sign").asText("").isEmpty()) {
            return text(400, "Time sync request is not signed");
        }
        byte[] document = Base64.getDecoder().decode(request.path("document").asText());
        byte[] time = Arrays.copyOf(document, document.length + 8);
        long now = System.currentTimeMillis();
        for (int i = 0; i < 8; i++) {
            time[document.length + i] = (byte) (now >> (8 * i));
        }
        ObjectNode ticket = mapper.createObjectNode();
        ticket.put("statusCode", ACCEPTED);
        ticket.put("request", time);
        ticket.put("sign", sign(time));
        return json(200, ticket);
    }

    private Answer crl(HttpExchange exchange, byte[] body) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/getcrl/config/")) {
            ObjectNode config = mapper.createObjectNode();
            ObjectNode source = config.putArray("crls").addObject();
            source.put("label", pki.getRootCertificate().getSubjectX500Principal().getName());
            source.put("url", "/getcrl/root.crl");
            return json(200, config);
        }
        if (path.equals("/getcrl/root.crl")) {
            return new Answer(200, pki.getCrl().getEncoded(), null);
        }
        return text(404, "No CRL " + path);
    }

    private Answer proxy(HttpExchange exchange, byte[] body) throws Exception {
        String path = exchange.getRequestURI().getPath().substring("/proxy".length());
        if (!isPost(exchange)) {
            return text(405, "POST only");
        }
        if (path.equals("/api/system/get")) {
            ArrayNode numbers = mapper.createArrayNode();
            numbers.addObject().put("number", crlNumber());
            return json(200, numbers);
        }
        String serial = exchange.getRequestHeaders().getFirst("Client");
        Long cashRegister = serial == null ? null : cashRegisters.get(serial);
        if (cashRegister == null || !md5Hex(serial + new String(body, StandardCharsets.UTF_8) + cashRegister)
                .equals(exchange.getRequestHeaders().getFirst("Secret"))) {
            return text(401, "Unknown client or wrong secret");
        }
        JsonNode request = mapper.readTree(body);
        switch (path) {
            case "/api/v2/state": {
                boolean revoked = pki.getCrl().isRevoked(tokenCertificates.get(serial));
                ObjectNode state = mapper.createObjectNode();
                state.put("blocked_operator", false);
                state.put("blocked_kko", revoked);
                ArrayNode reasons = state.putArray("reasons");
                if (revoked) {
                    reasons.add("Сертификат СКО отозван");
                }
                return json(200, state);
            }
            case "/api/v2/report/cashdocument":
                return findDocument(serial, request.path("doc_number").asLong(), request.path("types"));
            case "/api/v2/telemetry":
                telemetry.add(request);
                return json(200, mapper.createObjectNode());
            default:
                return text(404, "No such path " + path);
        }
    }

    /**
     * Looks through the accepted documents of the token for one of the asked types with the
     * asked number. Type is the first byte; the number is at byte 25 (i32) in cash documents and
     * at byte 21 (i16) in Z-reports (type 15).
     */
    private Answer findDocument(String serial, long number, JsonNode types) throws IOException {
        List<Integer> wanted = new ArrayList<>();
        types.forEach(type -> wanted.add(type.asInt()));
        for (Map.Entry<String, JsonNode> entry : acceptedDocuments.entrySet()) {
            if (!entry.getKey().startsWith(serial + "/")) {
                continue;
            }
            byte[] content = Base64.getDecoder().decode(entry.getValue().path("content").asText());
            if (content.length == 0 || !wanted.contains((int) content[0])) {
                continue;
            }
            long documentNumber;
            if (content[0] == 15 && content.length >= 23) {
                documentNumber = ((content[21] & 0xFF) << 8) | (content[22] & 0xFF);
            } else if (content.length >= 29) {
                documentNumber = new BigInteger(1, Arrays.copyOfRange(content, 25, 29)).longValue();
            } else {
                continue;
            }
            if (documentNumber == number) {
                ObjectNode answer = mapper.createObjectNode();
                answer.put("source", Base64.getEncoder().encodeToString(content));
                answer.put("unique_code", entry.getValue().path("id").asText());
                return json(200, answer);
            }
        }
        return text(404, "Document not found");
    }

    private long crlNumber() throws IOException {
        byte[] extension = pki.getCrl().getExtensionValue("2.5.29.20");
        return org.bouncycastle.asn1.ASN1Integer.getInstance(
                org.bouncycastle.asn1.ASN1OctetString.getInstance(extension).getOctets()).getValue().longValue();
    }

    private byte[] sign(byte[] data) throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(signingKeys.getPrivate());
        signature.update(data);
        return signature.sign();
    }

    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String key(String serial, String id) {
        return serial + "/" + id;
    }

    private static String md5Hex(String data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}

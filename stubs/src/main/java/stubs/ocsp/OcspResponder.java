/*
 * Both transports hand the raw DER request to answer, which is the only place responses are built.
 * It reads the revoked map and errorStatus on every call, so revoke and answerWithStatus also
 * change the answers of servers that are already running. startHttp and startPlain run
 * independently of each other, and stop shuts down whichever of them was started.
 */
package stubs.ocsp;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Stand-in for an OCSP responder (RFC 6960), for running the OCSP client here. It answers for one CA
 * with responses signed by a responder key: GOOD, REVOKED for the serials it is given, UNKNOWN for
 * another issuer. It serves HTTP POSTs and the plain form (one DER request, one DER response over a
 * bare TCP connection), on loopback only. The encoding is done by BouncyCastle.
 * <p>
 * Run: {@code OcspResponder <http port> <plain port> <keystore.p12> <password> [revoked file]}; the
 * key store's first key entry holds the responder key with the chain responder, CA; each revoked line
 * reads {@code <serial hex> <reason code> <ISO-8601 time>}.
 */
public class OcspResponder {

    private final X509CertificateHolder caCert;
    private final X509CertificateHolder responderCert;
    private final PrivateKey responderKey;
    private final PublicKey responderPublicKey;
    private final Map<BigInteger, RevokedStatus> revoked = new HashMap<>();
    private int errorStatus = -1;
    private HttpServer http;
    private ServerSocket plain;

    public OcspResponder(X509Certificate caCert, X509Certificate responderCert, PrivateKey responderKey)
            throws Exception {
        this.caCert = new JcaX509CertificateHolder(caCert);
        this.responderCert = new JcaX509CertificateHolder(responderCert);
        this.responderKey = responderKey;
        this.responderPublicKey = responderCert.getPublicKey();
    }

    public void revoke(BigInteger serial, int reason, Date time) {
        revoked.put(serial, new RevokedStatus(time, reason));
    }

    /** Answers every request with this unsuccessful status instead. */
    public void answerWithStatus(int status) {
        errorStatus = status;
    }

    public byte[] answer(byte[] request) throws Exception {
        if (errorStatus >= 0) {
            return new OCSPRespBuilder().build(errorStatus, null).getEncoded();
        }
        OCSPReq req;
        try {
            req = new OCSPReq(request);
        } catch (IOException e) {
            return new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null).getEncoded();
        }
        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
        BasicOCSPRespBuilder builder = new JcaBasicOCSPRespBuilder(responderPublicKey, digests.get(CertificateID.HASH_SHA1));
        Date now = new Date();
        Date next = new Date(now.getTime() + 3600_000L);
        for (Req single : req.getRequestList()) {
            CertificateID id = single.getCertID();
            CertificateStatus status;
            if (!id.matchesIssuer(caCert, digests)) {
                status = new UnknownStatus();
            } else {
                status = revoked.containsKey(id.getSerialNumber()) ? revoked.get(id.getSerialNumber()) : CertificateStatus.GOOD;
            }
            builder.addResponse(id, status, now, next, null);
        }
        String algorithm = "RSA".equals(responderKey.getAlgorithm()) ? "SHA256withRSA" : "SHA256withECDSA";
        BasicOCSPResp basic = builder.build(new JcaContentSignerBuilder(algorithm).build(responderKey),
                new X509CertificateHolder[] {responderCert}, now);
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basic).getEncoded();
    }

    /** @return the bound port */
    public int startHttp(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Every HTTP method is answered by reading the request body, and the path is ignored. RFC
        // 6960 also defines a GET form, which carries the base64-encoded request in the URL; this
        // stub does not decode that form, so a GET is answered from its empty body instead.
        http.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                byte[] body = answer(in.readAllBytes());
                exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (Exception e) {
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        http.start();
        return http.getAddress().getPort();
    }

    /** @return the bound port */
    public int startPlain(int port) throws IOException {
        plain = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!plain.isClosed()) {
                try (Socket socket = plain.accept()) {
                    byte[] request = new ASN1InputStream(socket.getInputStream()).readObject().getEncoded();
                    OutputStream out = socket.getOutputStream();
                    out.write(answer(request));
                    out.flush();
                } catch (Exception e) {
                    // next connection
                }
            }
        }, "ocsp-plain");
        thread.setDaemon(true);
        thread.start();
        return plain.getLocalPort();
    }

    public void stop() throws IOException {
        if (http != null) {
            http.stop(0);
        }
        if (plain != null) {
            plain.close();
        }
    }

    public static void main(String[] args) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] password = args[3].toCharArray();
        try (FileInputStream in = new FileInputStream(args[2])) {
            ks.load(in, password);
        }
        String alias = null;
        for (String a : Collections.list(ks.aliases())) {
            if (alias == null && ks.isKeyEntry(a)) {
                alias = a;
            }
        }
        Certificate[] chain = ks.getCertificateChain(alias);
        OcspResponder responder = new OcspResponder((X509Certificate) chain[chain.length - 1],
                (X509Certificate) chain[0], (PrivateKey) ks.getKey(alias, password));
        if (args.length > 4) {
            for (String line : Files.readAllLines(Paths.get(args[4]))) {
                String[] f = line.trim().split("\\s+");
                if (f.length == 3) {
                    responder.revoke(new BigInteger(f[0], 16), Integer.parseInt(f[1]), Date.from(Instant.parse(f[2])));
                }
            }
        }
        System.out.println("OCSP responder on 127.0.0.1: http " + responder.startHttp(Integer.parseInt(args[0]))
                + ", plain " + responder.startPlain(Integer.parseInt(args[1])));
    }
}

package stubs.tsa;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * Stand-in for an RFC 3161 time-stamp authority, for running the time-stamp client here. It answers
 * HTTP POSTs of {@code application/timestamp-query} on loopback only with a signed
 * {@code application/timestamp-reply}: a token over the query's imprint and nonce, signed by its own
 * key with the query's hash algorithm, its certificates included when the query asks for them. A
 * query it cannot parse or whose hash it cannot sign with is rejected with a status and fail info.
 * The encoding is done by BouncyCastle; the hash and signature come from the installed providers.
 * <p>
 * Run: {@code TimestampAuthority <port, 0 for a free one> <keystore.p12> <password>}; the key store's
 * first key entry holds the TSA key with the chain TSA, CA (the TSA certificate needs the critical
 * extended key usage timeStamping).
 */
public class TimestampAuthority {

    private static final String QUERY_TYPE = "application/timestamp-query";
    private static final String REPLY_TYPE = "application/timestamp-reply";
    /** Policy of the tokens: an arc for examples. */
    private static final ASN1ObjectIdentifier POLICY = new ASN1ObjectIdentifier("1.3.6.1.4.1.32473.1");

    private final PrivateKey key;
    private final X509Certificate[] chain;
    private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());
    private HttpServer http;

    public TimestampAuthority(PrivateKey key, X509Certificate... chain) {
        this.key = key;
        this.chain = chain.clone();
    }

    public byte[] answer(byte[] query) throws Exception {
        TimeStampRequest request;
        try {
            request = new TimeStampRequest(query);
        } catch (IOException | RuntimeException e) {
            return new TimeStampResponseGenerator(null, null).generateFailResponse(PKIStatus.REJECTION,
                    PKIFailureInfo.badDataFormat, "query is not a TimeStampReq").getEncoded();
        }
        ASN1ObjectIdentifier hash = request.getMessageImprintAlgOID();
        TimeStampTokenGenerator tokens;
        try {
            tokens = tokenGenerator(hash);
        } catch (Exception e) {
            return new TimeStampResponseGenerator(null, null).generateFailResponse(PKIStatus.REJECTION,
                    PKIFailureInfo.badAlg, "cannot sign with hash " + hash + ": " + e.getMessage()).getEncoded();
        }
        return new TimeStampResponseGenerator(tokens, Collections.singleton(hash))
                .generate(request, BigInteger.valueOf(serial.incrementAndGet()), new Date()).getEncoded();
    }

    /** The signer's digest is the query's hash; the certificate id in the token is SHA-1 (ESS v1). */
    private TimeStampTokenGenerator tokenGenerator(ASN1ObjectIdentifier hash) throws Exception {
        String keyAlgorithm = "EC".equals(key.getAlgorithm()) ? "ECDSA" : key.getAlgorithm();
        String signatureName = new DefaultAlgorithmNameFinder().getAlgorithmName(hash).replace("-", "")
                + "WITH" + keyAlgorithm;
        SignerInfoGenerator signer = new JcaSimpleSignerInfoGeneratorBuilder().build(signatureName, key, chain[0]);
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(signer, new JcaDigestCalculatorProviderBuilder()
                .build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)), POLICY);
        tokens.addCertificates(new JcaCertStore(Arrays.asList(chain)));
        tokens.setTSA(new GeneralName(X500Name.getInstance(chain[0].getSubjectX500Principal().getEncoded())));
        return tokens;
    }

    /** @return the bound port */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                if (!"POST".equals(exchange.getRequestMethod())
                        || !QUERY_TYPE.equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Type"))) {
                    exchange.sendResponseHeaders(415, -1);
                    return;
                }
                byte[] body = answer(in.readAllBytes());
                exchange.getResponseHeaders().set("Content-Type", REPLY_TYPE);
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

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    public static void main(String[] args) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] password = args[2].toCharArray();
        try (FileInputStream in = new FileInputStream(args[1])) {
            ks.load(in, password);
        }
        String alias = null;
        for (String a : Collections.list(ks.aliases())) {
            if (alias == null && ks.isKeyEntry(a)) {
                alias = a;
            }
        }
        Certificate[] chain = ks.getCertificateChain(alias);
        TimestampAuthority tsa = new TimestampAuthority((PrivateKey) ks.getKey(alias, password),
                Arrays.copyOf(chain, chain.length, X509Certificate[].class));
        System.out.println("TSA on http://127.0.0.1:" + tsa.start(Integer.parseInt(args[0])) + "/tsa");
    }
}

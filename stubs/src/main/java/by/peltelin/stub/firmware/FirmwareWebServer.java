package by.peltelin.stub.firmware;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the firmware web service of the token flasher (002 {@code WebFirmwareDownloader}),
 * which cannot be had here. Serves over HTTPS on loopback, from a folder holding one sub-folder per
 * token serial with its firmware images named {@code 0xMMmmBBBB}:
 * {@code GET /<serial>/} answers the name (the version) of the newest image there, and
 * {@code GET /<serial>/<name>} the image itself; anything else is 404. The TLS key is a
 * self-signed certificate for 127.0.0.1 kept in a PKCS#12 file, made on the first start; a run of
 * the flasher trusts it by naming that file as its trust store.
 */
public class FirmwareWebServer implements Closeable {
    private static final String IMAGE_NAME = "0x0[0-9A-Fa-f]{7}";

    private final File folder;
    private final HttpsServer server;

    /**
     * Starts listening on 127.0.0.1.
     *
     * @param port 0 for a free one
     * @param folder holds {@code <serial>/<image>} files
     * @param keyStoreFile PKCS#12 file of the TLS key; made with a new self-signed certificate
     *                     when it does not exist
     */
    public FirmwareWebServer(int port, File folder, File keyStoreFile, char[] password) throws Exception {
        this.folder = folder;
        SSLContext context = SSLContext.getInstance("TLS");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(loadOrMakeKeyStore(keyStoreFile, password), password);
        context.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] parts = exchange.getRequestURI().getPath().split("/", -1);
            byte[] body = null;
            if ("GET".equals(exchange.getRequestMethod()) && parts.length == 3 && safe(parts[1])) {
                File dir = new File(folder, parts[1]);
                if (parts[2].isEmpty()) {
                    String newest = newestImage(dir);
                    body = newest == null ? null : newest.getBytes(StandardCharsets.US_ASCII);
                } else if (parts[2].matches(IMAGE_NAME) && new File(dir, parts[2]).isFile()) {
                    body = Files.readAllBytes(new File(dir, parts[2]).toPath());
                }
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    private static boolean safe(String name) {
        return !name.isEmpty() && !name.startsWith(".") && name.matches("[0-9A-Za-z_.-]+");
    }

    /** Names of one length compare as their hex numbers, so the last in order is the newest. */
    private static String newestImage(File dir) {
        String[] names = dir.list((d, name) -> name.matches(IMAGE_NAME));
        if (names == null || names.length == 0) {
            return null;
        }
        Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names[names.length - 1];
    }

    private static KeyStore loadOrMakeKeyStore(File file, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                ks.load(in, password);
            }
            return ks;
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=127.0.0.1");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - TimeUnit.DAYS.toMillis(1)), new Date(now + TimeUnit.DAYS.toMillis(365)), name,
                keys.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost")}));
        Certificate cert = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
        ks.load(null, null);
        ks.setKeyEntry("firmware", keys.getPrivate(), password, new Certificate[]{cert});
        try (OutputStream out = new FileOutputStream(file)) {
            ks.store(out, password);
        }
        return ks;
    }

    /**
     * {@code FirmwareWebServer <port> <folder> <keystore.p12> <password>}: serves until stopped.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: FirmwareWebServer <port> <folder> <keystore.p12> <password>");
            System.exit(2);
        }
        FirmwareWebServer server = new FirmwareWebServer(Integer.parseInt(args[0]), new File(args[1]),
                new File(args[2]), args[3].toCharArray());
        System.out.println("Firmware web service on https://127.0.0.1:" + server.getPort() + "/ serving " + args[1]);
    }
}

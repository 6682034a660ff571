package by.peltelin.avlog.server;

import by.peltelin.avlog.AuditEventMessage;
import by.peltelin.avlog.AuditSafeLoggingEvent;
import by.peltelin.avlog.AvLogControlCenter;
import by.peltelin.avlog.CLoggingEvent;
import by.peltelin.avlog.HMacSha1Calculator;
import by.peltelin.avlog.SafeLoggingEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.log4j.spi.LoggingEvent;

/**
 * STAND-IN for the log server that the avlog transports send to, which cannot be had here.
 * Listens on loopback only: TCP (plain or TLS) for {@link by.peltelin.avlog.SSLDirectAppender}, which
 * sends a line <code>LOGIN:&lt;login&gt;#&lt;instance id&gt;</code> and then a Java object stream of
 * {@link SafeLoggingEvent}s, and UDP for {@link by.peltelin.avlog.DatagramAppender}, one serialized
 * {@link SafeLoggingEvent} per datagram. Each event's chained signature is checked with the key both
 * sides share: TCP events with {@link HMacSha1Calculator} (one chain per login line), datagrams with the
 * datagram appender's chain SHA-1(key, previous hash, time stamp, message). What arrives is kept in
 * memory and, when run as a program, printed.
 */
public class LogCollector implements Closeable {

	/** One received event. */
	public static class Received {
		public final CLoggingEvent event;
		/** null unless the event came as an audit event */
		public final AuditEventMessage audit;
		public final boolean verified;

		Received(CLoggingEvent event, AuditEventMessage audit, boolean verified) {
			this.event = event;
			this.audit = audit;
			this.verified = verified;
		}

		@Override
		public String toString() {
			return (verified ? "OK  " : "BAD ") + event.getLevel() + " " + event.getCategory() + " ["
					+ event.getApplInfo().getLogin() + "] " + event.getMessage()
					+ (audit != null ? " (audit: " + audit.getSubject() + "/" + audit.getEvntType() + ")" : "");
		}
	}

	private final String key;
	private final ServerSocket tcpSocket;
	private final DatagramSocket udpSocket;
	private final boolean print;
	private final List<Received> received = new ArrayList<Received>();
	private final Map<String, HMacSha1Calculator> tcpChains = new HashMap<String, HMacSha1Calculator>();
	private final Map<SocketAddress, byte[]> udpChains = new HashMap<SocketAddress, byte[]>();

	/**
	 * Starts listening on loopback.
	 *
	 * @param key signature key the appenders are configured with
	 * @param tcpPort TCP port, 0 for a free one
	 * @param udpPort UDP port, 0 for a free one
	 * @param tls server TLS context, null for plain TCP
	 * @param print print each event to System.out
	 */
	public LogCollector(String key, int tcpPort, int udpPort, SSLContext tls, boolean print) throws IOException {
		this.key = key;
		this.print = print;
		InetAddress loopback = InetAddress.getLoopbackAddress();
		tcpSocket = tls == null ? new ServerSocket(tcpPort, 50, loopback)
				: tls.getServerSocketFactory().createServerSocket(tcpPort, 50, loopback);
		udpSocket = new DatagramSocket(udpPort, loopback);
		startThread("LogCollector-tcp", this::acceptLoop);
		startThread("LogCollector-udp", this::udpLoop);
	}

	/** TLS context whose server key and certificate come from a JKS file. */
	public static SSLContext serverTls(String keystoreFile, String password) throws IOException,
			GeneralSecurityException {
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(keystoreFile)) {
			ks.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	public int getTcpPort() {
		return tcpSocket.getLocalPort();
	}

	public int getUdpPort() {
		return udpSocket.getLocalPort();
	}

	/** @return a copy of what has arrived so far */
	public List<Received> getReceived() {
		synchronized (received) {
			return new ArrayList<Received>(received);
		}
	}

	/**
	 * Waits until at least count events have arrived or the time is up.
	 *
	 * @return what has arrived
	 */
	public List<Received> await(int count, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (received) {
			long left;
			while (received.size() < count && (left = end - System.currentTimeMillis()) > 0) {
				received.wait(left);
			}
			return new ArrayList<Received>(received);
		}
	}

	@Override
	public void close() throws IOException {
		udpSocket.close();
		tcpSocket.close();
	}

	private void startThread(String name, Runnable body) {
		Thread t = new Thread(body, name);
		t.setDaemon(true);
		t.start();
	}

	private void acceptLoop() {
		while (!tcpSocket.isClosed()) {
			try {
				Socket s = tcpSocket.accept();
				startThread("LogCollector-conn", () -> readConnection(s));
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void readConnection(Socket s) {
		try (Socket socket = s) {
			InputStream in = socket.getInputStream();
			String login = readLoginLine(in);
			if (login == null || !login.startsWith("LOGIN:")) {
				return;
			}
			int hash = login.lastIndexOf('#');
			ApplicationInfo app = new ApplicationInfo(login.substring(6, hash < 0 ? login.length() : hash),
					hash < 0 ? "" : login.substring(hash + 1));
			HMacSha1Calculator calc;
			synchronized (tcpChains) {
				calc = tcpChains.get(login);
				if (calc == null) {
					calc = new HMacSha1Calculator(true);
					calc.setKey(key);
					tcpChains.put(login, calc);
				}
			}
			ObjectInputStream ois = new ObjectInputStream(in);
			while (true) {
				SafeLoggingEvent safe = (SafeLoggingEvent) ois.readObject();
				CLoggingEvent event = toCEvent(safe, app);
				add(new Received(event, audit(safe), calc.verifyNext(event)));
			}
		} catch (EOFException e) {
			// peer closed
		} catch (Exception e) {
			if (print) {
				System.out.println("connection dropped: " + e);
			}
		}
	}

	/** Reads the ASCII login line byte by byte, so the object stream after it stays unread. */
	private static String readLoginLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != '\n') {
			if (b < 0) {
				return null;
			}
			line.write(b);
		}
		return line.toString("ASCII");
	}

	private void udpLoop() {
		byte[] buf = new byte[65536];
		while (!udpSocket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				udpSocket.receive(packet);
				ObjectInputStream ois = new ObjectInputStream(
						new ByteArrayInputStream(packet.getData(), packet.getOffset(), packet.getLength()));
				SafeLoggingEvent safe = (SafeLoggingEvent) ois.readObject();
				CLoggingEvent event = toCEvent(safe, new ApplicationInfo("udp:" + packet.getSocketAddress(), ""));
				add(new Received(event, audit(safe), verifyDatagram(packet.getSocketAddress(), event)));
			} catch (Exception e) {
				if (!udpSocket.isClosed() && print) {
					System.out.println("bad datagram: " + e);
				}
			}
		}
	}

	/** Next link of the datagram chain of one sender, which starts from 16 zero bytes. */
	private boolean verifyDatagram(SocketAddress sender, CLoggingEvent event) throws GeneralSecurityException,
			IOException {
		byte[] previous = udpChains.get(sender);
		if (previous == null) {
			previous = new byte[16];
		}
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.update(key.getBytes(AvLogControlCenter.HMAC_C_STRING_ENCODING));
		md.update(previous);
		md.update(ByteBuffer.allocate(8).putLong(event.timeStamp).array());
		byte[] hash = md.digest(event.getMessage().getBytes(AvLogControlCenter.HMAC_C_STRING_ENCODING));
		udpChains.put(sender, hash);
		StringBuilder hex = new StringBuilder();
		for (byte b : hash) {
			hex.append(String.format("%02X", b));
		}
		return hex.toString().equals(event.getSign());
	}

	private static CLoggingEvent toCEvent(SafeLoggingEvent safe, ApplicationInfo app) {
		LoggingEvent e = safe.getEvent();
		return new CLoggingEvent(e.timeStamp, e.getLevel().toString(), e.getLoggerName(), e.getThreadName(),
				e.getRenderedMessage(), safe.getSign(), app);
	}

	private static AuditEventMessage audit(SafeLoggingEvent safe) {
		return safe instanceof AuditSafeLoggingEvent ? ((AuditSafeLoggingEvent) safe).getAuditMessage() : null;
	}

	private void add(Received r) {
		if (print) {
			System.out.println(r);
		}
		synchronized (received) {
			received.add(r);
			received.notifyAll();
		}
	}

	/**
	 * Runs the collector until killed: <code>LogCollector &lt;key&gt; [tcpPort [udpPort [keystore.jks
	 * password]]]</code>; the ports default to the appenders' 8201 and 8200.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.out.println("usage: LogCollector <key> [tcpPort [udpPort [keystore.jks password]]]");
			System.exit(1);
		}
		int tcpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8201;
		int udpPort = args.length > 2 ? Integer.parseInt(args[2]) : 8200;
		SSLContext tls = args.length > 4 ? serverTls(args[3], args[4]) : null;
		LogCollector collector = new LogCollector(args[0], tcpPort, udpPort, tls, true);
		System.out.println("Listening on " + InetAddress.getLoopbackAddress().getHostAddress() + " tcp "
				+ collector.getTcpPort() + (tls != null ? " (TLS)" : "") + ", udp " + collector.getUdpPort());
		Thread.currentThread().join();
	}
}

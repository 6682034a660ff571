/*
 * Runs as its own thread, repeatedly peeking the head of the parent appender's queue, signing it
 * through the parent's HMAC calculator and writing it as a serialized object to a plain or TLS
 * socket, then asking the parent to drop it once it is marked sent. The connection opens lazily:
 * openStream reconnects whenever the object stream is null, and any write failure closes the
 * socket so the next event triggers a reconnect. Coordination with the parent goes through
 * parent.flag, on which the loop waits for new events, and the parent's ignoreErrors setting
 * decides whether failures are swallowed or logged/rethrown. The loop ends when the parent is
 * closed or the thread is interrupted, and the socket is closed before finished is set.
 */
package by.peltelin.avlog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.helpers.LogLog;

class SSLDirectDispatcher extends Thread {
    private static final int SLEEP_TIMEOUT = 1000;
    /**
     * An inactive parent is rechecked every 5 s, in 1 s steps that each check for interruption or
     * close.
     */
    private static final int DEF_SLEEP_TIMES = 5;
    /**
     * After a failed connect, internalAppend waits 60 steps of 1 s, about one minute, before the
     * event is tried again.
     */
    private static final int NO_SOCKET_SLEEP_TIMES = 60;
    private final SSLDirectAppender parent;
    private ObjectOutputStream oos = null;
    private Socket loggingSocket = null;
    /**
     * Starts true so a dispatcher that was never started reports finished; run sets it false on
     * entry.
     */
    private boolean finished = true;
    private KeyManagerFactory kmf = null;
    private KeyStore ks = null;
    private TrustManagerFactory tmf;
    private SSLContext sslc;
    private SocketFactory sf;

    /**
     * A daemon thread does not keep the JVM alive at exit; priority is chosen by the caller.
     */
    public SSLDirectDispatcher(SSLDirectAppender appender, boolean daemonThread, int priority) {
        super("SSLDirectDispatcher");
        setDaemon(daemonThread);
        setPriority(priority);
        parent = appender;
    }

    /**
     * Nulling oos is what makes openStream reconnect on the next send; close failures are ignored
     * because the connection is being discarded anyway.
     */
    void closeSocket() {
        if (oos != null) {
            try {
                oos.close();
            } catch (IOException irex) {}
            oos = null;
        }
        if (loggingSocket != null) {
            try {
                loggingSocket.close();
            } catch (IOException irex) {}
            loggingSocket = null;
        }
    }

    /**
     * Returns null instead of throwing when the parent ignores errors; openSocket then leaves oos
     * null and openStream reports failure.
     */
    private Socket createSocket() throws IOException, UnrecoverableKeyException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        if (parent.isSSLEnabled()) {
            if (parent.isIgnoreErrors()) {
                try {
                    return createSSLClientSocket();
                } catch (Exception ex) { return null; }
            } else return createSSLClientSocket();
        } else {
            SocketFactory socketFactory = SocketFactory.getDefault();
            try {
                Socket socket = socketFactory.createSocket(parent.getHost(), parent.getPort());
                setupSocketOptions(socket);
                return socket;
            } catch (IOException ex) {
                if (parent.isIgnoreErrors()) return null;
                else {
                    throw ex;
                }
            }
        }
    }

    private Socket createSSLClientSocket() throws NoSuchAlgorithmException, KeyStoreException, CertificateException, FileNotFoundException, IOException, UnrecoverableKeyException, KeyManagementException {
        // Factories, keystore and context are built once per dispatcher, again after a failed
        // attempt, and reused across reconnects. A new dispatcher rereads the keystore file.
        if (kmf == null) {
            kmf = KeyManagerFactory.getInstance(parent.getSSLKeystoreAlgorithm());
        }
        if (ks == null || sf == null) {
            // The same JKS file supplies both the client key material and the trust anchors used
            // to check the server.
            ks = KeyStore.getInstance("JKS");
            InputStream kis = new FileInputStream(parent.getSSLKeystoreFile());
            try {
                ks.load(kis, parent.getSSLKeystorePassword().toCharArray());
            } finally {
                kis.close();
            }
            kmf.init(ks, parent.getSSLKeystorePassword().toCharArray());
            tmf = TrustManagerFactory.getInstance(parent.getSSLKeystoreAlgorithm());
            tmf.init(ks);
        }
        if (sslc == null || sf == null) {
            sslc = SSLContext.getInstance("TLS");
            sslc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            sf = sslc.getSocketFactory();
        }
        Socket socket = sf.createSocket(parent.getHost(), parent.getPort());
        setupSocketOptions(socket);
        return socket;
    }

    private void internalAppend(EventHolder event) throws InterruptedException, IOException, UnsupportedEncodingException {
        if (isInterrupted() || parent.isClosed()) {
            throw new InterruptedException();
        }
        // On failure the event is not sent and stays queued; the wait is cut short with
        // InterruptedException if the thread is interrupted or the parent closes.
        if (!openStream()) {
            try {
                for (int i = 0; i < NO_SOCKET_SLEEP_TIMES; i++) {
                    if (isInterrupted() || parent.isClosed()) {
                        throw new InterruptedException();
                    }
                    Thread.sleep(SLEEP_TIMEOUT);
                }
            } catch (InterruptedException iex) {
                throw iex;
            }
            return;
        }
        SafeLoggingEvent safe = null;
        // Audit messages get the audit subclass so their AuditEventMessage travels with the signed
        // event.
        if ((event.getEvent().getMessage()!=null) && (event.getEvent().getMessage() instanceof AuditEventMessage)) {
            safe = new AuditSafeLoggingEvent(event.getEvent(), parent.calculateNextHMac(event.getEvent()), (AuditEventMessage) event.getEvent().getMessage());
        } else {
            safe = new SafeLoggingEvent(event.getEvent(), parent.calculateNextHMac(event.getEvent()));
        }
        try {
            // writeUnshared writes the object as new, and reset clears the stream's table of
            // already-written objects, so later events are written in full and the table does not
            // grow over a long-lived connection.
            oos.flush();
            oos.writeUnshared(safe);
            oos.flush();
            oos.reset();
            // Marked only after the flush succeeds; removeSentMessage relies on the sent mark to
            // dequeue.
            event.setRead();
            event.setSent();
        } catch (UnknownHostException uhex) {
            closeSocket();
            if (!parent.isIgnoreErrors()) throw uhex;
        } catch (IOException ioex) {
            closeSocket();
            if (!parent.isIgnoreErrors()) throw ioex;
        }
    }

    public final boolean isFinished() {
        return finished;
    }

    public boolean isReady() {
        if (oos != null) {
            return loggingSocket.isConnected();
        } else {
            return false;
        }
    }

    /**
     * The login command is written as ASCII bytes on the raw stream before ObjectOutputStream is
     * created, whose constructor writes the serialization header, so the peer reads the login
     * first and then the object stream.
     */
    private void openSocket() throws KeyManagementException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        if (oos != null) {
            try {
                oos.close();
            } catch (Exception ex) {}
            oos = null;
        }
        if (loggingSocket != null) {
            try {
                loggingSocket.close();
            } catch (Exception ex) {}
            loggingSocket = null;
        }
        loggingSocket = createSocket();
        if (loggingSocket != null) {
            OutputStream os = loggingSocket.getOutputStream();
            os.flush();
            String login = parent.getLoginCommand();
            os.write(login.getBytes("ASCII"));
            os.flush();
            oos = new ObjectOutputStream(os);
        }
    }

    /**
     * Returns true only when an object stream exists. When errors are not ignored, each failure is
     * logged and execution falls through to the second log message below before returning false.
     */
    private boolean openStream() {
        if (oos == null) {
            try {
                closeSocket();
                openSocket();
            } catch (KeyManagementException kmex) {
                if (parent.isIgnoreErrors()) return false;
                else LogLog.error("Unable to open SSLAppender");
            } catch (UnrecoverableKeyException urkex) {
                if (parent.isIgnoreErrors()) return false;
                else LogLog.error("Unable to open SSLAppender");
            } catch (KeyStoreException ksex) {
                if (parent.isIgnoreErrors()) return false;
                else LogLog.error("Unable to open SSLAppender");
            } catch (NoSuchAlgorithmException naex) {
                if (parent.isIgnoreErrors()) return false;
                else LogLog.error("Unable to open SSLAppender");
            } catch (CertificateException cex) {
                if (parent.isIgnoreErrors()) return false;
                else LogLog.error("Unable to open SSLAppender");
            } catch (IOException ioex) {
                if (parent.isIgnoreErrors()) return false;
                else LogLog.error("Unable to open SSLAppender", ioex);
            }
        }
        if (oos == null) {
            if (!parent.isIgnoreErrors()) {
                LogLog.error("No host is set for SSLAppender named \"" + parent.getName() + "\".");
            }
            return false;
        }
        return true;
    }

    @Override
	public void run() {
        finished = false;
        EventHolder event = null;
        try {
            try {
                while (!parent.isClosed() && !isInterrupted()) {
                    // While the parent is inactive, no events are taken from the queue.
                    if (!parent.isActive()) {
                        for (int i = 0; i < DEF_SLEEP_TIMES; i++) {
                            if (isInterrupted() || parent.isClosed()) {
                                return;
                            }
                            Thread.sleep(SLEEP_TIMEOUT);
                        }
                        continue;
                    }
                    event = parent.searchForNextMessage();
                    if (event == null) {
                    	// wait releases the lock so tryToAppend can enqueue. It returns on
                    	// notifyAll from tryToAppend or stopDispatcher, or after 1 s.
                    	synchronized (parent.flag) {
                            parent.flag.wait(SLEEP_TIMEOUT);
                            if (isInterrupted() || parent.isClosed()) return;
						}
                        continue;
                    }
                    // A sent event still at the head is skipped here and left for
                    // removeSentMessage.
                    if (event.isSent()) {
                        event = null;
                        continue;
                    }
                    if (parent.isClosed()) return;
                    try {
                        internalAppend(event);
                    } catch (UnsupportedEncodingException unex) {
                        event = null;
                        continue;
                    } catch (IOException ioex) {
                        // The event was not marked sent, so the removal below keeps it and it is
                        // retried.
                        LogLog.error("Exception while sending logging event \"" + parent.getName() + "\".", ioex);
                    }
                    parent.removeSentMessage(event);
                    if (isInterrupted()) {
                        return;
                    }
                }
            } finally {
                // The socket is closed before finished is set, so a stopDispatcher waiting on
                // isFinished sees finished only after the connection is released.
                closeSocket();
                finished = true;
            }
        } catch (InterruptedException ex) {
            // Reached from sleep, wait or internalAppend signalling a stop; the interrupt status
            // is restored for anything that checks it later.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * TCP_NODELAY sends each small event write immediately; SO_LINGER of 5 s lets close wait up to
     * 5 s for unsent data; a zero read timeout means reads block indefinitely; keep-alive probes
     * are off.
     */
    private void setupSocketOptions(Socket theSocket) throws SocketException {
        theSocket.setTcpNoDelay(true);
        theSocket.setSoLinger(true, 5);
        theSocket.setSoTimeout(0);
        theSocket.setKeepAlive(false);
    }
}

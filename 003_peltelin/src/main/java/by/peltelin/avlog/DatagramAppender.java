package by.peltelin.avlog;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Appender of log, that sends serialized events in datagrams. It calculates hash for every
 * message, to verify its integrity.
 * 
 */
public class DatagramAppender extends AppenderSkeleton {
    /**
     * The default host name is localhost as String.
     */
    static public final String DEFAULT_HOST = "localhost";

    /**
     * The default port number of the remote logging server (8200).
     */
    static public final int DEFAULT_PORT = 8200;

    /**
     * Host name as String in addition to the resolved InetAddress.
     */
    String host = DEFAULT_HOST;

    /**
     * Port where remote server is listening.
     */
    int port = DEFAULT_PORT;

    /**
     * Serializes events into byteStream.
     */
    ObjectOutputStream oos;
    ByteArrayOutputStream byteStream;
	InetAddress address;
	DatagramSocket dSock;

    static protected void setLong(byte[] theData, final int theIndex, final long theValue) {
        theData[theIndex + 0] = (byte) ((theValue >> 56) & 0xFF);
        theData[theIndex + 1] = (byte) ((theValue >> 48) & 0xFF);
        theData[theIndex + 2] = (byte) ((theValue >> 40) & 0xFF);
        theData[theIndex + 3] = (byte) ((theValue >> 32) & 0xFF);
        theData[theIndex + 4] = (byte) ((theValue >> 24) & 0xFF);
        theData[theIndex + 5] = (byte) ((theValue >> 16) & 0xFF);
        theData[theIndex + 6] = (byte) ((theValue >> 8) & 0xFF);
        theData[theIndex + 7] = (byte) ((theValue) & 0xFF);
    }

    static protected String toHex(byte[] value) {
        StringBuffer hex_buf = new StringBuffer(0);

        for (int i = 0; i < (value.length); ++i) {
            hex_buf.insert(i * 2, hexChars.charAt((value[i] >> 4) & 0xF));
            hex_buf.insert(i * 2 + 1, hexChars.charAt(value[i] & 0xF));
        }

        return hex_buf.toString();
    }

    public static final String hexChars = "0123456789ABCDEF";
    private MessageDigest messageDigestEngine = null;

    private String key;
    private byte[] hash;

    /**
     * Creates an appender sending to the default host and port.
     * 
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    public DatagramAppender() throws NoSuchAlgorithmException, IOException {
        setDestination("localhost", 8200);
        init();
    }

    /**
     * Creates a DatagramAppender sending to the specified address and port.
     * 
     * <p>
     * The {@link #close} method should be called when you are done using this DatagramAppender, or alternatively the
     * application should exit normally so that the {@link org.apache.log4j.LogManager LogManager} can close all active
     * appenders.
     * 
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    public DatagramAppender(String aHost, int port) throws NoSuchAlgorithmException, IOException {
        setDestination(aHost, port);
        init();
    }

    /**
     * This method is called by the AppenderSkeleton#doAppend method.
     * 
     * <p>
     * The event is signed, serialized and sent in a single datagram. Send failures are ignored.
     */
    public void append(LoggingEvent event) {
        if (!isAsSevereAsThreshold(event.getLevel())) {
            return;
        }

        // if no open stream, exit now
        if (oos == null) {
            errorHandler.error("No host is set for DatagramAppender named \"" + this.name + "\".");
            return;
        }

        SafeLoggingEvent safe;
        try {
            safe = new SafeLoggingEvent(event, calculateNextHMac(event)); // Generate a LoggingEvent and signature
        } catch (UnsupportedEncodingException e) {
            errorHandler.error("No key is set for DatagramAppender named \"" + this.name + "\".");
            return; // no key set
        }

        try {
        	byteStream.reset();
            oos = new ObjectOutputStream(new BufferedOutputStream(byteStream)); // each datagram has its own stream header
            oos.flush();
            oos.writeUnshared(safe);
            oos.flush();
            
            byte[] sendBuf = byteStream.toByteArray();
            DatagramPacket packet = new DatagramPacket(sendBuf, sendBuf.length, address, port);
            
            packet.getLength();
            
            dSock.send(packet);
                        
        } catch (UnknownHostException e) {
        	System.err.println("Exception: " + e); // FIXME Use logger
        } catch (IOException e) {
            // send failures are ignored
        }
    }

    protected String calculateNextHMac(LoggingEvent event) throws UnsupportedEncodingException {
        if (key == null) {
            throw new UnsupportedEncodingException("No key defined");
        }
        messageDigestEngine.reset();

        // Message digest building
        messageDigestEngine.update(key.getBytes(AvLogControlCenter.HMAC_C_STRING_ENCODING)); // Client key
        messageDigestEngine.update(hash); // Previous hash
        byte[] at = new byte[8];
        setLong(at, 0, event.timeStamp);
        messageDigestEngine.update(at); // Log message timestamp
        hash = messageDigestEngine.digest(event.getMessage().toString().getBytes(AvLogControlCenter.HMAC_C_STRING_ENCODING)); // Log
                                                                                                                           // message

        return toHex(hash);
    }

    /**
     * Close this appender.
     * 
     * <p>
     * This will mark the appender as closed, close the stream and the socket.
     */
    public void close() {
        if (closed) {
            return;
        }

        this.closed = true;

        if (oos != null) {
            try {
                oos.close();
            } catch (IOException e) {
                LogLog.error("Could not close oos.", e);
            }

            oos = null;
        }
        
        dSock.close();        
    }

    public String getHost() {
        return host;
    }

    /**
     * Returns value of the <b>Key</b> option.
     */
    public String getKey() {
        return key;
    }

    public int getPort() {
        return port;
    }

    /**
     * Initializes the zero hash and the SHA-1 engine.
     */
    protected void init() throws NoSuchAlgorithmException {
        this.hash = new byte[16]; // Zero-fill the Hash
        messageDigestEngine = MessageDigest.getInstance("SHA-1"); // Get
                                                                  // engine
    }

    public boolean requiresLayout() {
        return false;
    }

    public void setDestination(String host, int port) throws IOException {
        if (host == null) {
            LogLog.error("setDestination: host is null");
            host = "localhost";
        }

        this.host = host;
        this.port = port;

        address = InetAddress.getByName(host);
		byteStream = new ByteArrayOutputStream(5000);
		oos = new ObjectOutputStream(new BufferedOutputStream(byteStream));
		dSock = new DatagramSocket();
    }

    public void setHost(String host) throws UnknownHostException {
        this.host = host;
        address = InetAddress.getByName(host);
    }

    /**
     * Allows to set <b>HMAC</b> key property.
     * 
     * @param key - key property
     */
    public void setKey(String key) {
        this.key = key;
    }

    public void setPort(int port) {
        this.port = port;
    }
}

/*
 * Computes chained signatures for log events: each signature is the uppercase hex of a SHA-1
 * digest over the key bytes, then the previous event's timestamp and message (when there is one),
 * then the current event's timestamp and message. setKey must be called before any calculation.
 * reset starts a new chain, and the first signature of each chain gets an "XX" prefix. verifyNext
 * recomputes the signature and compares it, so events must be verified in the same order they were
 * signed.
 */
package by.peltelin.avlog;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public class HMacSha1Calculator {
	private static class EventData {

		private final String message;
		public final long timeStamp;

		public EventData(String message, long timeStamp) {
			this.message = message;
			this.timeStamp = timeStamp;

		}

		public String getMessage() {
			return message;
		}

	}

	Logger log = Logger.getLogger(HMacSha1Calculator.class);
	private final boolean utfVersion;
	private final String stringEncoding;

	protected static final String hexChars = "0123456789ABCDEF";

	/**
	 * Writes theValue big-endian into the 8 bytes starting at theIndex; for example, 1 gives seven
	 * zero bytes then 0x01, so the caller must leave 8 bytes of room.
	 */
	protected static void setLong(byte[] theData, int theIndex, long theValue) {
		theData[theIndex + 0] = (byte) ((theValue >> 56) & 0xFF);
		theData[theIndex + 1] = (byte) ((theValue >> 48) & 0xFF);
		theData[theIndex + 2] = (byte) ((theValue >> 40) & 0xFF);
		theData[theIndex + 3] = (byte) ((theValue >> 32) & 0xFF);
		theData[theIndex + 4] = (byte) ((theValue >> 24) & 0xFF);
		theData[theIndex + 5] = (byte) ((theValue >> 16) & 0xFF);
		theData[theIndex + 6] = (byte) ((theValue >> 8) & 0xFF);
		theData[theIndex + 7] = (byte) ((theValue) & 0xFF);
	}

	/**
	 * Each insert lands at the current end of the buffer, so this appends two uppercase hex digits
	 * per byte; the masks keep negative bytes in range, for example (byte) 0xC3 gives "C3".
	 */
	protected static String toHex(byte[] value) {
		StringBuffer hex_buf = new StringBuffer(0);
		for (int i = 0; i < value.length; i++) {
			hex_buf.insert(i * 2, hexChars.charAt((value[i] >> 4) & 0x0F));
			hex_buf.insert(i * 2 + 1, hexChars.charAt(value[i] & 0x0F));
		}
		return hex_buf.toString();
	}

	private MessageDigest messageDigestEngine = null;
	private byte[] hash;
	/**
	 * Scratch buffer reused for every timestamp, which is why calculateNext is synchronized.
	 */
	byte[] at = new byte[8];
	private String key;
	private byte[] keyBytes;
	private boolean firstEvent;
	private boolean wasFirstEvent;
	private EventData previousEvent;

	/**
	 * Strings are encoded with the J or C encoding from AvLogControlCenter, chosen by
	 * theUtfVersion; throws if the platform has no SHA-1.
	 */
	public HMacSha1Calculator(boolean theUtfVersion) throws NoSuchAlgorithmException {
		messageDigestEngine = MessageDigest.getInstance("SHA-1");
		utfVersion = theUtfVersion;
		if (utfVersion) {
			stringEncoding = AvLogControlCenter.HMAC_J_STRING_ENCODING;
		} else {
			stringEncoding = AvLogControlCenter.HMAC_C_STRING_ENCODING;
		}
		reset();
	}

	public synchronized String calculateNext(CLoggingEvent event) throws UnsupportedEncodingException {
		return calculateNext(new EventData(event.getMessage(), event.timeStamp));
	}

	/**
	 * Each call advances the chain by storing event as previousEvent, so two calls for the same
	 * event give different results.
	 */
	protected final synchronized String calculateNext(EventData event) throws UnsupportedEncodingException {
		if (keyBytes == null) {
			throw new UnsupportedEncodingException("No key defined");
		}
		messageDigestEngine.reset();
		messageDigestEngine.update(keyBytes);
		if (previousEvent != null) {
			setLong(at, 0, previousEvent.timeStamp);
			messageDigestEngine.update(at);
			messageDigestEngine.update(previousEvent.getMessage().getBytes(stringEncoding));
		}
		setLong(at, 0, event.timeStamp);
		messageDigestEngine.update(at);
		messageDigestEngine.update(event.getMessage().getBytes(stringEncoding));
		hash = messageDigestEngine.digest();
		String hex = toHex(hash);
		if (firstEvent) {
			firstEvent = false;
			hex = "XX" + hex;
		}
		previousEvent = event;
		return hex;
	}

	public synchronized String calculateNext(LoggingEvent event) throws UnsupportedEncodingException {
		String sm = calculateNext(new EventData(event.getMessage().toString(), event.timeStamp));
		return sm;
	}

	public String getKey() {
		return key;
	}

	/**
	 * @return the utfVersion
	 */
	public final boolean IsUtfVersion() {
		return utfVersion;
	}

	public synchronized void reset() {
		hash = null;
		firstEvent = true;
		previousEvent = null;
	}

	/**
	 * If the encoding is unsupported, keyBytes becomes null and later calculations throw.
	 */
	public synchronized void setKey(String key) {
		this.key = key;
		try {
			keyBytes = this.key.getBytes(stringEncoding);
		} catch (UnsupportedEncodingException e) {
			keyBytes = null;
		}
	}

	public synchronized boolean verifyNext(CLoggingEvent event) throws UnsupportedEncodingException {
		String calculated = calculateNext(event);
		// Records whether the given sign marks a chain start; the comparison still fails if that
		// prefix differs from the computed one.
		wasFirstEvent = event.getSign().startsWith("XX");
		return calculated.equals(event.getSign());
	}

	public synchronized boolean verifyNext(LoggingEvent event, String sign) throws UnsupportedEncodingException {
		String calculated = calculateNext(event);
		wasFirstEvent = sign.startsWith("XX");
		return calculated.equals(sign);
	}

	/**
	 * @return the wasFirstEvent
	 */
	public boolean wasFirstEvent() {
		return wasFirstEvent;
	}
}

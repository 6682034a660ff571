/*
 * Pattern layout that appends a hex line after each formatted record. The line is a chained SHA-1
 * digest over a configured key, the previous digest and the record text, so each value depends on
 * every earlier record written through this layout. An optional priority filter passes only events
 * of exactly one level; the others format to an empty string.
 */
package by.peltelin.avlog;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternParser;
import org.apache.log4j.spi.LoggingEvent;

public class AvHMacPatternLayout extends PatternLayout {

	public static final String hexChars = "0123456789ABCDEF";

	/**
	 * Two hex digits per byte, high nibble first; masking with 0xF undoes sign extension, so byte
	 * 0xA5 (-91) gives -6 & 0xF = 10 ('A') then 5, yielding "A5". Inserting at i*2 equals the
	 * current length, so each insert appends.
	 */
	protected static String toHex(byte[] value) {
		StringBuffer hex_buf = new StringBuffer(0);

		for (int i = 0; i < value.length; ++i) {
			hex_buf.insert(i * 2, hexChars.charAt(value[i] >> 4 & 0xF));

			hex_buf.insert(i * 2 + 1, hexChars.charAt(value[i] & 0xF));
		}

		return hex_buf.toString();
	}

	private MessageDigest messageDigestEngine = null;
	private String key;
	/**
	 * Chain value: 16 bytes until the first digest, then the 20-byte SHA-1 output of the last
	 * record.
	 */
	private byte[] hash;
	private String filterPriority;
	private Level filterLevel;

	public AvHMacPatternLayout() throws NoSuchAlgorithmException {
		this("%m%n");
	}

	public AvHMacPatternLayout(String pattern) throws NoSuchAlgorithmException {
		super(pattern);
		init();
	}

	/**
	 * With no key this throws, and format writes the exception text in place of the digest line.
	 * Overwrites hash, so calls must follow the order in which records are written.
	 */
	protected String calculateNextHMac(String message)
			throws UnsupportedEncodingException {
		if (key == null) {
			throw new UnsupportedEncodingException("No key defined");
		}
		messageDigestEngine.reset();
		messageDigestEngine.update(key
				.getBytes(AvLogControlCenter.HMAC_J_STRING_ENCODING));
		messageDigestEngine.update(hash);
		hash = messageDigestEngine.digest(message
				.getBytes(AvLogControlCenter.HMAC_J_STRING_ENCODING));
		return toHex(hash);
	}

	@Override
	public PatternParser createPatternParser(String pattern) {
		return new AvHMacPatternParser(pattern != null ? pattern : "%m%n");
	}

	@Override
	public String format(LoggingEvent event) {
		if (!isFilterPassed(event)) {
			return "";
		}
		String formatted = super.format(event);
		try {
			formatted += calculateNextHMac(formatted) + "\n";
		} catch (UnsupportedEncodingException e) {
			formatted += e + "\n";
		}
		return formatted;
	}

	public String getFilterPriority() {
		return filterPriority;
	}

	public String getKey() {
		return key;
	}

	protected void init() throws NoSuchAlgorithmException {
		hash = new byte[16];
		messageDigestEngine = MessageDigest.getInstance("SHA-1");
	}

	/**
	 * Exact level match, not at-or-above.
	 */
	protected boolean isFilterPassed(LoggingEvent event) {
		if (filterLevel == null) {
			return true;
		}
		return event.getLevel().equals(filterLevel);
	}

	/**
	 * Unknown names map to DEBUG through Level.toLevel; an empty string clears the filter.
	 */
	public void setFilterPriority(String priority) {
		filterPriority = priority;
		if (filterPriority.length() > 0) {
			filterLevel = Level.toLevel(filterPriority);
		} else {
			filterLevel = null;
		}
	}

	public void setKey(String key) {
		this.key = key;
	}

}

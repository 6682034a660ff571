/*
 * Holds the configuration text of a key store or provider. Load reads the whole stream into
 * memory, parses it as Java properties and extracts the mandatory numeric SlotId, and the captured
 * bytes are later returned raw or as a NUL-terminated init parameter.
 */
package by.peltelin.crypto.pkcs11.provider.avbign;

import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.ProviderException;
import java.util.Iterator;
import java.util.Properties;

import sun.security.util.Debug;

public class AvBignKeyStoreConfig {
	private static final Debug debug = Debug.getInstance("avbign");

	private Properties props = new Properties();
	
	private byte[] configBytes;
	
	private long slotId;

	/** Loads the config properties and reads the required SlotId property. */
	public void load(InputStream is) throws IOException {
		if (debug != null) debug.println("loading properties");

		// The bytes are kept so that store and toInitParameter can reproduce the exact text. For
		// example, "SlotId=3\n" yields slotId 3, while a missing SlotId or a value such as "3a"
		// ends in ProviderException.
		configBytes = readFromStream(is);

		props.load(new ByteArrayInputStream(configBytes));

		if (props.containsKey("SlotId") == false) {
			throw new ProviderException("no SlotId property in config");
		}

		// debug output
		if (debug != null) {
			debug.println("properties loaded");
			Iterator<?> iterator = props.keySet().iterator();
			while (iterator.hasNext()) {
				String key = (String)iterator.next();
				debug.println(key + ": " + props.getProperty(key));
			}
		}

		String property;

		property = props.getProperty("SlotId");
		try {
			this.slotId = Long.parseLong(property);
		} catch (NumberFormatException e) {
			throw new ProviderException("bad slotId property in config: " + property);
		}
	}

	/**
	 * Reads until end of stream in 1 KB chunks and leaves the stream open for the caller; an empty
	 * stream gives an empty array.
	 */
	private byte[] readFromStream(InputStream is) throws IOException {
		byte[] buffer = new byte[1024];

		ByteArrayOutputStream os = new ByteArrayOutputStream();

		int len;

		while ((len = is.read(buffer)) >= 0) {
			os.write(buffer, 0, len);
		}

		return os.toByteArray();
	}

	public final long getSlotId() {
		return this.slotId;
	}

	/**
	 * Appends a single zero byte after the configuration, so 9 bytes of text become a 10-byte
	 * parameter.
	 */
	public final Object toInitParameter() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		baos.write(configBytes);
		baos.write('\0');
		
		byte[] paramBytes = baos.toByteArray();

		if (debug != null) debug.println("init parameter value: " + ByteArrayUtil.toHexString(paramBytes));
		
		return paramBytes;	
	}

	public final byte[] getConfigBytes() {
		return configBytes;
	}

	/**
	 * Equality and hash use only slotId, so two configs with different text but the same slot are
	 * equal. The hash folds both halves of the long: slotId 3 gives 31 + 3 = 34.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (slotId ^ (slotId >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof AvBignKeyStoreConfig))
			return false;
		AvBignKeyStoreConfig other = (AvBignKeyStoreConfig) obj;
		if (slotId != other.slotId)
			return false;
		return true;
	}
}
